/*
 * A hostname verifier that logs each hostname it is asked about and accepts it, whatever the
 * session holds.
 */
package com.dallenia.p2m.sdk.task.tasks;

import com.dallenia.p2m.util.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AcceptAllHostVerifier implements HostnameVerifier {

    @Override
    public boolean verify(final String hostname, final SSLSession sslSession) {
        Logger.i("P2M_SecurityHelper", "Approving certificate for " + hostname);
        
        return true;
    }
}
