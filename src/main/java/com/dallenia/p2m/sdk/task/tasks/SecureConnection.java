/*
 * Opens URL connections behind a trust flag and an optional TLS context. The factories make an
 * untrusted instance or a trusted one with no context, and the protected constructor makes a
 * trusted one bound to a pinned SSLContext. openConnection refuses to work unless the instance is
 * trusted. Only https URLs on an instance with a context get its socket factory and a hostname
 * verifier.
 */
package com.dallenia.p2m.sdk.task.tasks;

import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SecureConnection {

    private boolean trusted;
    private SSLContext sslContext;
    private SecurityInstance securityInstance;

    private SecureConnection() {}

    /**
     * Leaves trusted false, so openConnection on the result always throws IllegalStateException.
     */
    public static SecureConnection createUntrusted() {
        return new SecureConnection();
    }

    /**
     * Trusted but with no SSLContext, so its connections keep the platform's default TLS setup.
     */
    public static SecureConnection createTrusted() {
        final SecureConnection ret = new SecureConnection();
        ret.trusted = true;

        return ret;
    }

    protected SecureConnection(final SSLContext sslContext, final SecurityInstance securityInstance) {
        this.trusted = true;
        this.sslContext = sslContext;
        this.securityInstance = securityInstance;
    }

    private boolean isHttps(final URL url) {
        return url.toString().startsWith("https://");
    }

    public boolean isTrusted() {
        return this.trusted;
    }
    
    /**
     * Fixed at false, so openConnection installs PeerHostVerifier whenever it sets a verifier.
     */
    public boolean shouldAcceptAnyHost() {
        return false;
    }

    private boolean hasNoSslContext() {
        return this.sslContext == null;
    }

    public HttpURLConnection openConnection(final URL url) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("Cannot return the HttpsURLConnection, the URL provided is null!");
        }

        if (!isTrusted()) {
            throw new IllegalStateException("Cannot return the HttpsURLConnection, because of the certificate mismatch.");
        }

        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Plain http URLs, and instances without a context, return the connection as opened, so
        // the HttpsURLConnection cast is only reached for https URLs.
        if (!hasNoSslContext() && isHttps(url)) {
            final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            // Create a protocol socket factory.
            httpsConnection.setSSLSocketFactory(this.sslContext.getSocketFactory());

            // Set the appropriate host verifier.
            if (shouldAcceptAnyHost()) {
                httpsConnection.setHostnameVerifier(new AcceptAllHostVerifier());
            } else {
                httpsConnection.setHostnameVerifier(new PeerHostVerifier(this));
            }
        }

        return connection;
    }
}
