/*
 * A fresh CaptivateSdk for the application context has initSdk called before
 * GenericPortraitActivity's onCreate runs, so the base class starts with the SDK initialised.
 */
package com.dallenia.p2m.sdk.plugin.framework.cordova_ext;

import android.os.Bundle;

import com.dallenia.p2m.cordova.plugin.CaptivateSdk;
import com.dallenia.p2m.sdk.plugin.framework.GenericPortraitActivity;

public final class GenericPortraitActivityExt extends GenericPortraitActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CaptivateSdk captivateSdk = CaptivateSdk.newInstance(getApplicationContext());
        captivateSdk.initSdk();
        super.onCreate(savedInstanceState);
    }    
}
