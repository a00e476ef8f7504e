/*
 * A registration stub: register returns null as its error, and unregister does nothing.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MError;

public final class RegistrationHandler {
    public P2MError register() {
        return null;
    }

    public void unregister() {
    }
}
