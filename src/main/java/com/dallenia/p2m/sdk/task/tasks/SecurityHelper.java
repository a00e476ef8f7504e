/*
 * Looks up the SecurityInstance for one server ID in the core's plugin store and holds an
 * AesWrapper for that server. It decides whether payloads are encrypted and turns the instance's
 * private key into a password for password-based encryption and decryption. It also builds a
 * SecureConnection that pins the server's certificate when one is stored. Callers check
 * isSecurityEnabled before encrypt or decrypt, because getKey throws when there is no instance or
 * no key.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstanceStore;
import com.dallenia.p2m.sdk.plugin.security.SecurityMode;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SecurityHelper {

    /**
     * Exposed so that plaintext converted to bytes when encryption is off uses the same charset as
     * the cipher.
     */
    public static final Charset CHARSET = AesWrapper.UTF8;

    private AesWrapper cipher;
    /**
     * Cached password, filled on the first getKey call.
     */
    private String key;
    private int serverId;
    private SecurityInstance securityInstance;

    SecurityHelper(Context context, int serverId) {
        this.serverId = serverId;
        SecurityInstanceStore securityInstanceStore = P2MCore.getInstance(context).
                getUniquePluginAPI(SecurityInstanceStore.class);
        // If this is null, isSecurityEnabled returns false, while getKey and createSslConnection
        // throw IllegalStateException.
        this.securityInstance = securityInstanceStore.getInstanceByServerId(serverId);
        this.cipher = AesWrapper.getInstance(context);
    }

    public int getServerId() {
        return serverId;
    }

    public boolean isSecurityEnabled() {
        if (securityInstance == null) {
            return false;
        }
        SecurityMode mode = securityInstance.getSecurityMode();
        return mode != null && mode != SecurityMode.NOSEC;
    }

    String getKey() {
        if (key == null) {
        	if (securityInstance == null) {
        		throw new IllegalStateException("getKey(): securityInstance may not be null");
        	} else {
        		byte[] keyBytes = securityInstance.getPrivateKey();
	        	if (keyBytes == null || keyBytes.length == 0) {
	        		throw new IllegalStateException("getKey(): privateKey may not be null or empty");
	        	}
	        	// The key bytes are decoded with the platform default charset, and that string,
	        	// not the raw bytes, becomes the cipher password. It is cached, so later calls
	        	// skip the instance.
	        	key = new String(keyBytes);
        	}
        }
        return key;
    }

    public byte[] encrypt(String data) {
        return cipher.encryptWithPassword(data, getKey());
    }

    public String decrypt(byte[] data) {
        return cipher.decryptWithPassword(data, getKey());
    }

    public SecureConnection createSslConnection() {
    	SecureConnection ret;
        if (securityInstance == null) {
        	throw new IllegalStateException("checkCertificate(): mSecurityInstance may not be null");
        } else {
    		byte[] certBytes = securityInstance.getServerIdentity();
    		// With no stored identity, the server must present a certificate the platform already
    		// trusts, so a trusted connection with no SSLContext of its own is returned.
    		boolean certNotProvided = (certBytes == null);

    		if (certNotProvided) {
            	Logger.v("Dealing with a well known trusted certificate.");
            	ret = SecureConnection.createTrusted();
            } else {
	    		InputStream caInput = null;

	    		try {
	    			// Generate an "X.509" type certificate factory.
		    		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		    		// Create an input stream to the certificate.
		    		caInput = new BufferedInputStream(new ByteArrayInputStream(certBytes));

		    		// Generate a certificate from the input stream.
		    		Certificate ca = cf.generateCertificate(caInput);

		    		// Create a key store with the type of the default one.
		    		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    		// Initialize the key store.
		    		keyStore.load(null, null);
		    		// Set the certificate entry.
		    		keyStore.setCertificateEntry("ca", ca);

		    		// Create a trust manager factory.
		    		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		    		// The keystore holds only the single certificate loaded above, so these trust
		    		// managers accept only chains anchored at it and not the system CAs.
		    		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		    		// Initialize the trust manager factory.
		    		tmf.init(keyStore);

		    		// Get an SSL context.
		    		SSLContext context = SSLContext.getInstance("TLS");
		    		// Initialize the SSL context.
		    		context.init(null, tmf.getTrustManagers(), null);

		    		// Create a secure connection.
		    		ret = new SecureConnection(context, securityInstance);
	    		} catch (CertificateException exc) {
	                Logger.e("P2M_SecurityHelper", exc);
	            	// Each parsing or TLS setup failure yields an untrusted connection instead of
	            	// an exception, so callers must check isTrusted before opening.
	            	ret = SecureConnection.createUntrusted();
	    		} catch (NoSuchAlgorithmException exc) {
	                Logger.e("P2M_SecurityHelper", exc);
	            	ret = SecureConnection.createUntrusted();
	    		} catch (KeyStoreException exc) {
	                Logger.e("P2M_SecurityHelper", exc);
	            	ret = SecureConnection.createUntrusted();
	    		} catch (KeyManagementException exc) {
	                Logger.e("P2M_SecurityHelper", exc);
	            	ret = SecureConnection.createUntrusted();
	    		} catch (IOException exc) {
	                Logger.e("P2M_SecurityHelper", exc);
	            	ret = SecureConnection.createUntrusted();
	    		} finally {
	    			// caInput is still null if the factory lookup failed before the stream was
	    			// created, hence the check. A failure to close is only logged.
	    			if (caInput != null) {
	    				try {
	    					caInput.close();
	    				} catch (IOException exc) {
	    	                Logger.e("P2M_SecurityHelper", exc);
	    				}
	    			}
	    		}
            }
        }
		return ret;
    }
}
