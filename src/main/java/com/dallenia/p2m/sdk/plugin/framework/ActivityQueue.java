/*
 * Runs queued plugin activities one at a time, keyed by each Intent's "PluginActionActivity"
 * string extra. enqueueActivity appends an Intent and starts it at once only when it becomes the
 * sole entry. onActivityFinished removes the head when the reported action matches it, then starts
 * the new head. Both methods lock on the queue. SendBroadcastThread reads the same queue directly
 * to wait until it drains.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Manager of the plugin activity queue. Queued activities are started one at a time:
 * the next one is started when the activity at the head of the queue reports that it has finished.
 */
public final class ActivityQueue {
    private static final String TAG = "P2M_ActivityQueueManager";

    /**
     * The head is the activity currently started; package-visible so SendBroadcastThread can poll
     * whether it is empty.
     */
    final Queue<Intent> queue = new LinkedList<Intent>();

    public void onActivityFinished(Context context, String action) {
        Logger.d(TAG, "handleActivityFinished called for action: " + action);
        if (action != null) {
            synchronized (queue) {
                if (!queue.isEmpty()) {
                    // A finish report for any action other than the head's is ignored, so a
                    // repeated or out-of-order report cannot remove an activity that is still
                    // waiting its turn.
                    if (action.equals(getActivityAction(queue.peek()))) {
                        Logger.d(TAG, "Removing from activityQueue: " + getActivityAction(queue.peek()));
                        queue.remove();
                        if (!queue.isEmpty()) {
                            Logger.d(TAG, "Starting next activity, action: " + getActivityAction(queue.peek()));
                            // Only the new head is started; entries behind it keep waiting for
                            // their own finish report.
                            context.startActivity(queue.peek());
                        }
                    } else
                        Logger.d(TAG, "Different actions, do nothing: " + action + ", " + getActivityAction(queue.peek()));
                }
            }
        }
    }

    public void enqueueActivity(Context context, Intent intent, String[] discardableExtras) {
        Logger.d(TAG, "enqueueActivity called");
        synchronized (queue) {
            for (Intent item : queue) {
                // Only an entry with the same action can make the new intent a duplicate.
                if (getActivityAction(item).equals(getActivityAction(intent))) {
                    // With discardable keys, one matching key is enough to drop the new intent:
                    // for keys {"a","b"} where only "b" has equal values (or is absent in both),
                    // it is still treated as already queued. Without keys, the same action alone
                    // counts as a duplicate.
                    if (discardableExtras != null && discardableExtras.length > 0) {
                        for (String key : discardableExtras) {
                            Object itemValue = item.getExtras().get(key);
                            Object intentValue = intent.getExtras().get(key);
                            if (itemValue == null && intentValue == null || (itemValue != null && itemValue.equals(intentValue))) {
                                Logger.d(TAG, "Activity is already queued!");
                                return;
                            }
                        }
                    } else {
                        Logger.d(TAG, "Activity is already queued!");
                        return;
                    }
                }
            }

            queue.add(intent);
            Logger.d(TAG, "added " + getActivityAction(intent) + " to activityQueue");
            // A size of 1 means the queue was empty and nothing is running, so this intent starts
            // now; otherwise it waits for onActivityFinished.
            if (queue.size() == 1) {
                Logger.d(TAG, "Queue contains only one activity. Starting " + getActivityAction(intent));
                context.startActivity(intent);
            }
        }
    }
                
    /**
     * Returns at once; the broadcast is sent later from a background thread once the queue has
     * emptied.
     */
    public void sendBroadcastWhenEmpty(Context context, Intent intent) {
        new SendBroadcastThread(this, context, intent).start();
    }
    
    private static String getActivityAction(Intent intent) {
        return intent.getStringExtra("PluginActionActivity");
    }                                               
}
