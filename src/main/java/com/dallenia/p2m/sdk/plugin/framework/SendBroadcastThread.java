/*
 * On a background thread, waits until the ActivityQueue is empty, checking once per second, then
 * sends the given broadcast. An interrupt ends the wait early, and the broadcast is still sent.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.util.Logger;

class SendBroadcastThread extends Thread {
    /**
     * Uses the same tag as ActivityQueue, so both log under one name.
     */
    private static final String TAG = "P2M_ActivityQueueManager";
    private static final long POLL_INTERVAL_MS = 1000L;

    final ActivityQueue activityQueue;
    private final Context context;
    private final Intent intent;

    SendBroadcastThread(ActivityQueue activityQueue, Context context, Intent intent) {
        this.activityQueue = activityQueue;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        Logger.d(TAG, "SendBroadcastThread.run() called");
        
        // Reads the queue's emptiness without taking its lock; with a one-second sleep between
        // checks, the broadcast may go out up to about a second after the queue drains.
        while (!activityQueue.queue.isEmpty()) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Logger.d(TAG, "SendBroadcastThread interrupted: " + e.getMessage());
                // Breaking out falls through to the send below, so an interrupt delivers the
                // broadcast even while activities remain queued.
                break;
            }
        }
        
        Logger.d(TAG, "SendBroadcastThread activityQueue.isEmpty() =" + Boolean.toString(activityQueue.queue.isEmpty()));
        Logger.d(TAG, "SendBroadcastThread sending broadcast");
        context.sendBroadcast(intent);
    }
}
