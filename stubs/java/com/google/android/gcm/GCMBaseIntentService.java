/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm), which no registry serves here:
 * keeps the registration id a REGISTRATION intent brings and hands each message of a RECEIVE intent to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected String[] getSenderIds(Context context) {
        throw new IllegalStateException("getSenderIds() not overridden");
    }

    protected abstract void onRegistered(Context context, String regId);

    protected abstract void onUnregistered(Context context, String regId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
