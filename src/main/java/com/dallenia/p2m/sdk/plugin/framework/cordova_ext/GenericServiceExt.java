/*
 * When the service is created, a CaptivateSdk for the application context is initialised before
 * GenericService's own onCreate runs.
 */
package com.dallenia.p2m.sdk.plugin.framework.cordova_ext;

import com.dallenia.p2m.cordova.plugin.CaptivateSdk;
import com.dallenia.p2m.sdk.plugin.framework.GenericService;

public final class GenericServiceExt extends GenericService {
    @Override
    public void onCreate() {
        CaptivateSdk captivateSdk = CaptivateSdk.newInstance(getApplicationContext());
        captivateSdk.initSdk();
        super.onCreate();
    }
}
