/*
 * For each broadcast, a CaptivateSdk is built from the receiving context's application context and
 * initialised before GenericReceiver handles the intent; a receiver is not itself a Context.
 */
package com.dallenia.p2m.sdk.plugin.framework.cordova_ext;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.cordova.plugin.CaptivateSdk;
import com.dallenia.p2m.sdk.plugin.framework.GenericReceiver;

public final class GenericReceiverExt extends GenericReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CaptivateSdk captivateSdk = CaptivateSdk.newInstance(context.getApplicationContext());
        captivateSdk.initSdk();
        super.onReceive(context, intent);
    }
}
