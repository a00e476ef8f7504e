/*
 * Declares paired encrypt and decrypt operations over strings, whole byte arrays and slices chosen
 * by offset and length, plus object streams built over a raw stream for each direction.
 */
package com.dallenia.p2m.plugin.framework;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public interface IAesWrapper {

    String encrypt(String mess);

    byte[] encrypt(byte[] mess);

    byte[] encrypt(byte[] mess, int offset, int len);

    String decrypt(String str);

    byte[] decrypt(byte[] mess);

    byte[] decrypt(byte[] mess, int offset, int len);

    ObjectOutputStream getEncryptionOutputStream(OutputStream out);

    ObjectInputStream getDecryptionInputStream(InputStream in);
}
