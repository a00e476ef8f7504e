/*
 * Routes GCM broadcasts to GCMIntentService by its fully qualified name, so renaming that class
 * means updating this string.
 */
package com.dallenia.p2m.sdk.transport.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public final class GCMReceiver extends GCMBroadcastReceiver
{
    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        return "com.dallenia.p2m.sdk.transport.gcm.GCMIntentService";
    }
}
