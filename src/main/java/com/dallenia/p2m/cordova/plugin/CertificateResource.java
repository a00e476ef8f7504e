/*
 * Reads an input stream fully into a byte array and holds it, handing the bytes out only if at
 * least one byte was read. readFromStream copies the stream in 1024-byte chunks, prints and
 * swallows read errors, and closes the stream in a finally block. As a result, a failed or empty
 * read shows up only when getBytes throws.
 */
package com.dallenia.p2m.cordova.plugin;

import java.io.IOException;
import java.io.InputStream;

public final class CertificateResource
{
    private byte[] mBytes;
    private boolean mReadSuccessfully;

    private CertificateResource(byte[] bytes) {
        // Null or empty input leaves mReadSuccessfully false and mBytes null.
        if (bytes != null && bytes.length > 0) {
            mBytes = bytes;
            mReadSuccessfully = true;
        }
    }

    public byte[] getBytes() {
        if (!mReadSuccessfully) {
            throw new IllegalStateException("Did not read the certificate's bytes successfully.");
        }
        return mBytes;
    }

    @SuppressWarnings("unused")
    private boolean isReadSuccessfully() {
        return mReadSuccessfully;
    }

    public static CertificateResource readFromStream(InputStream responseIS) {
        if (null == responseIS) {
            return null;
        }
        byte[] buf = new byte[1024];

        int read;
        byte[] res = new byte[0];
        try {
            while ((read = responseIS.read(buf)) > 0) {
                // Each chunk copies all bytes read so far into a new array. For example, a
                // 2500-byte stream produces arrays of 1024, 2048 and then 2500 bytes.
                res = concatenate(res, buf, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                responseIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new CertificateResource(res);
    }

    private static byte[] concatenate(byte[] a, byte[] b, int bLength) {
        int aLength = a.length;

        byte[] c = new byte[aLength + bLength];
        System.arraycopy(a, 0, c, 0, aLength);
        // Only the first bLength bytes of b are copied, because the last chunk may fill buf only
        // partly.
        System.arraycopy(b, 0, c, aLength, bLength);

        return c;
    }
}
