/*
 * Encrypts and decrypts strings, byte ranges and object streams with AES under a device-derived
 * key. That key is the SHA-256 hash of the build serial joined with a GUID kept in the shared
 * preferences file, built once when the singleton is created. Every operation makes a fresh cipher
 * from it in createCipher, strings travel as Base64, and failures are logged and returned as null.
 * A separate pair of methods uses a caller-given secret directly as the key, and those methods
 * rethrow failures as RuntimeException.
 */
package com.dallenia.p2m.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.dallenia.p2m.plugin.framework.IAesWrapper;
import com.dallenia.p2m.sdk.intent.PluginIntents;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesWrapper implements IAesWrapper {
	private static final String TAG = "AesWrapper";
	private static final String GUID_KEY = "GUID_ID";
	public static final Charset UTF8 = Charset.forName("UTF-8");
	private final Context context;
	private final Key key;

	private static AesWrapper instance = null;

	/**
	 * The first caller's context is kept for the life of the process; contexts passed later are
	 * ignored.
	 */
	public static AesWrapper getInstance(final Context context) {
		if (instance == null) {
			synchronized (AesWrapper.class) {
				if (instance == null) {
					instance = new AesWrapper(context);
				}
			}
		}
		return instance;
	}

	private AesWrapper(Context context) {
		this.context = context;
		key = createSecretKey();
	}

	@Override
	public String encrypt(String mess) {
		byte[] ciphertext = this.encrypt(mess.getBytes(UTF8));
		return ciphertext == null ? null : encodeBase64(ciphertext);
	}

	@Override
	public byte[] encrypt(byte[] mess) {
		return this.encrypt(mess, 0, mess.length);
	}

	@Override
	public byte[] encrypt(byte[] mess, int offset, int len) {
		try {
			Cipher cipher = this.createCipher(Cipher.ENCRYPT_MODE);
			return cipher.doFinal(mess, offset, len);
		} catch (Exception e) {
			Logger.e(TAG, e);
		}

		return null;
	}

	@Override
	public ObjectOutputStream getEncryptionOutputStream(OutputStream out) {
		ObjectOutputStream oos = null;
		try {
			Cipher cipher = this.createCipher(Cipher.ENCRYPT_MODE);
			BufferedOutputStream bout = new BufferedOutputStream(out);
			CipherOutputStream cout = new CipherOutputStream(bout, cipher);
			oos = new ObjectOutputStream(cout);
		} catch (GeneralSecurityException | IOException e) {
			Logger.e(TAG, e);
		}

		return oos;
	}

	@Override
	public ObjectInputStream getDecryptionInputStream(InputStream in) {
		ObjectInputStream ois = null;
		try {
			final Cipher cipher = this.createCipher(Cipher.DECRYPT_MODE);
			BufferedInputStream bin = new BufferedInputStream(in);
			CipherInputStream cin = new CipherInputStream(bin, cipher);
			ois = new ObjectInputStream(cin);
		} catch (GeneralSecurityException | IOException e) {
			Logger.e(TAG, e);
		}

		return ois;
	}

	@Override
	public String decrypt(String str) {
		String ret = null;
		final byte[] mess64 = decodeBase64(str);
		if (mess64 != null) {
			final byte[] messDecrypted = this.decrypt(mess64);
			if (messDecrypted != null) {
				ret = new String(messDecrypted, UTF8);
			}
		}

		return ret;
	}

	@Override
	public byte[] decrypt(byte[] mess) {
		return this.decrypt(mess, 0, mess.length);
	}

	@Override
	public byte[] decrypt(byte[] mess, int offset, int len) {
		byte[] result = null;
		try {
			Cipher cipher = this.createCipher(Cipher.DECRYPT_MODE);
			result = cipher.doFinal(mess, offset, len);
		} catch (Exception e) {
			Logger.d(TAG, "Failed to decrypt cipher. Returning null");
			Logger.e(TAG, e);
		}

		return result;
	}

	/**
	 * The GUID is created on first use and then persisted. The key therefore survives restarts but
	 * changes if this preferences file is cleared, after which earlier ciphertexts no longer
	 * decrypt.
	 */
	String getOrCreateGuid() {
		SharedPreferences prefs =
			context.getSharedPreferences(PluginIntents.PREFS_NAME,
				Context.MODE_PRIVATE);
		String guid = prefs.getString(GUID_KEY, null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			prefs.edit().putString(GUID_KEY, guid).commit();
		}

		return guid;
	}

	/**
	 * A null serial counts as empty. The fallback applies only if both the serial and the stored
	 * GUID are empty.
	 */
	private String buildDeviceSeed() {
		String serial = Build.SERIAL;
		if (serial == null) {
			serial = "";
		}

		String ret = serial + getOrCreateGuid();
		if (ret.length() <= 0) {
			ret = "LOG_INFO";
		}

		return ret;
	}

	/**
	 * Fills len bytes by hashing repeatedly, with each round's digest becoming the next challenge.
	 * With 32-byte digests and len 40, the first round copies 32 bytes and the second copies the
	 * remaining 8.
	 */
	public byte[] deriveBytes(byte[] challenge, int len) {
		byte[] ret = new byte[len];
		int count;
		for (int i = 0; i < len; i += count) {
			challenge = hashSeed(challenge);
			if (len - i < challenge.length) {
				count = len - i;
			} else {
				count = challenge.length;
			}

			System.arraycopy(challenge, 0, ret, i, count);
		}

		return ret;
	}

	private static final byte[] MASK_KEY = new byte[] { 0 };

	/**
	 * XORs the device seed bytes with the challenge, repeating the challenge cyclically, then
	 * hashes the result; a null challenge becomes MASK_KEY. If SHA-256 is unavailable, the
	 * unhashed seed is returned, and its length varies.
	 */
	private byte[] hashSeed(byte[] challenge) {
		int iter;
		if (challenge == null) {
			challenge = MASK_KEY;
		}

		byte[] ret = buildDeviceSeed().getBytes();
		for (iter = 0; iter < ret.length; ++iter) {
			ret[iter] ^= challenge[iter % challenge.length];
		}

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			ret = md.digest(ret);
		} catch (Exception ex) {
			Logger.e(TAG, ex);
		}

		return ret;
	}

	private SecretKey createSecretKey() {
		byte[] derivedKey = hashSeed(null);
		return new SecretKeySpec(derivedKey, "AES");
	}

	/**
	 * Needs the provider named BC; without it, NoSuchProviderException is thrown, which the
	 * callers turn into null.
	 */
	private Cipher createCipher(int mode)
		throws InvalidAlgorithmParameterException, InvalidKeyException,
		NoSuchAlgorithmException, NoSuchProviderException,
		NoSuchPaddingException {
		String iva = "0000000000000000"; //account for 128 bit blocks
		byte[] rawiv = iva.getBytes();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
		cipher.init(mode, key, new IvParameterSpec(rawiv));
		return cipher;
	}

	private static byte[] decodeBase64(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}

	private static String encodeBase64(byte[] buf) {
		return Base64.encodeToString(buf, Base64.NO_WRAP);
	}

	/**
	 * The secret's UTF-8 bytes are the key, so they must be 16, 24 or 32 bytes long or cipher
	 * setup fails.
	 */
	public byte[] encryptWithPassword(String str, String secret) {
		try {
			Cipher cipher = this.createPasswordCipher(Cipher.ENCRYPT_MODE, secret);
			return cipher.doFinal(str.getBytes(UTF8));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public String decryptWithPassword(final byte[] buf, final String secret) {
		try {
			Cipher cipher = this.createPasswordCipher(Cipher.DECRYPT_MODE, secret);
			return new String(cipher.doFinal(buf));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private Cipher createPasswordCipher(int mode, String secret)
		throws InvalidAlgorithmParameterException, InvalidKeyException,
		NoSuchAlgorithmException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(secret.getBytes(UTF8), "AES");

		// important. do not use "AES/ECB/PKCS5Padding". it is _INSECURE_ if the
		// data you are encrypting is larger than 16 bytes, which is the advanced
		// encryption standard's block size
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, skeySpec, new IvParameterSpec(createZeroIv(secret)));
		return cipher;
	}

	/**
	 * Returns a new 16-byte array, the AES block size that the CBC IV must match.
	 */
	private static byte[] createZeroIv(String secret) {
		byte[] b = new byte[16];
		for (int i = 0; i < b.length; i++) {
			b[i] = 0;
		}

		return b;
	}

}
