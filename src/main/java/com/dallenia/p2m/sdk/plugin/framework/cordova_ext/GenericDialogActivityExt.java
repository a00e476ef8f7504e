/*
 * Extends GenericDialogActivity so that each creation first builds a CaptivateSdk from the
 * application context and calls initSdk, and only then runs the base onCreate.
 */
package com.dallenia.p2m.sdk.plugin.framework.cordova_ext;

import android.os.Bundle;

import com.dallenia.p2m.cordova.plugin.CaptivateSdk;
import com.dallenia.p2m.sdk.plugin.framework.GenericDialogActivity;

public final class GenericDialogActivityExt extends GenericDialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CaptivateSdk captivateSdk = CaptivateSdk.newInstance(getApplicationContext());
        captivateSdk.initSdk();
        super.onCreate(savedInstanceState);
    }
}
