/*
 * Copies a file byte for byte and reports the outcome as a boolean instead of throwing. The path
 * overload wraps its strings in File objects and delegates.
 */
package com.dallenia.p2m.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static final String MY_LOG = "P2M_FileUtils";

    public static boolean copyFile(final String srcPath, final String destPath) {
        return copyFile(new File(srcPath), new File(destPath));
    }

    public static boolean copyFile(final File srcFile, final File destFile) {
        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(destFile);
            // Copies in chunks of up to 4096 bytes until read returns -1; for example, a 5000-byte
            // file takes two writes of 4096 and 904 bytes.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) > 0)
                os.write(buffer, 0, read);

            success = true;
        } catch (Exception ex) {
            // Any exception, such as a missing source, is logged through Logger and leaves success
            // false.
            Logger.e(MY_LOG, ex);
        } finally {
            // Closes whichever streams were opened on every path. Errors from closing are
            // swallowed and do not change the returned value.
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (Exception ex) {
            }
        }

        return success;
    }

}
