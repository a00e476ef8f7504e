/*
 * Extends GenericActivity so that a CaptivateSdk is built on the application context and
 * initialised before the base class's onCreate runs its own setup.
 */
package com.dallenia.p2m.sdk.plugin.framework.cordova_ext;

import android.os.Bundle;

import com.dallenia.p2m.cordova.plugin.CaptivateSdk;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;

public final class GenericActivityExt extends GenericActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CaptivateSdk captivateSdk = CaptivateSdk.newInstance(getApplicationContext());
        captivateSdk.initSdk();
        super.onCreate(savedInstanceState);
    }
}
