/*
 * Handles the GCM library's callbacks. It supplies the sender id, reports new registration ids to
 * the update endpoint, clears the server registration on unregister, and hands incoming messages
 * to a task service. Each callback builds a fresh GcmDataStore for its context, and the sender id
 * is read from configuration each time. Errors and deleted-message counts are only logged.
 */
package com.dallenia.p2m.sdk.transport.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.tasks.RequestExecTask;
import com.dallenia.p2m.util.Logger;

public final class GCMIntentService extends GCMBaseIntentService
{
    private static final String TAG = "GCMIntentService";

    @Override
    protected String[] getSenderIds(Context context)
    {
        // Exactly one sender id is offered, read from configuration on each call.
        return new String[] { GcmDataStore.forContext(context).getSenderId() };
    }

    @Override
    protected void onRegistered(Context context, String regId)
    {
        Logger.d(TAG, "Device registered. regId: " + regId);
        GcmRegistration.updateServerRegistration(context, regId, GcmDataStore.forContext(context).getSenderId());
    }

    @Override
    protected void onUnregistered(Context context, String gcmID)
    {
        Logger.d(TAG, "Device unregistered");
        String storedGcmID = GcmDataStore.forContext(context).getRegId();
        Logger.d(TAG, "storedGcmID: " + storedGcmID);
        // An empty stored id means no registration was recorded, so there is nothing to clear on
        // the server.
        if (!TextUtils.isEmpty(storedGcmID)) {
            GcmRegistration.resetRegistration(context);
        } else {
            Logger.d(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Logger.d(TAG, "Received GCM message");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // The "message" extra is passed on unchanged, and may be null, to build an exec task
        // intent aimed at TaskBaseService.
        String msg = intent.getStringExtra("message");
        Intent execIntent = RequestExecTask.createIntent(msg).setClass(context, TaskBaseService.class);
        context.startService(execIntent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Logger.d(TAG, "Received deleted messages: " + total);
    }

    @Override
    public void onError(Context context, String errorId)
    {
        Logger.d(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId)
    {
        Logger.d(TAG, "Received recoverable error: " + errorId);
        // Delegating keeps the library's default decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }
}
