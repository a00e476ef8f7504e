/*
 * A hostname verifier that logs the requested hostname next to the session's peer host. It then
 * rejects a null hostname and otherwise hands the decision to the platform's default HTTPS
 * hostname verifier.
 */
package com.dallenia.p2m.sdk.task.tasks;

import com.dallenia.p2m.util.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PeerHostVerifier implements HostnameVerifier {

    final SecureConnection owner;

    PeerHostVerifier(final SecureConnection owner) {
        this.owner = owner;
        
    }

    @Override
    public boolean verify(final String hostname, final SSLSession sslSession) {
        final String peerHost = sslSession.getPeerHost();
        Logger.d("P2M_SecurityHelper", "Verifying certificate for " + hostname + ", peer host: " + peerHost);

        // The peer host read above only goes to the log, and the null check keeps the default
        // verifier from seeing a null hostname.
        return hostname != null && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
