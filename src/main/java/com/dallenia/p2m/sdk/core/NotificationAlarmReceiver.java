/*
 * An Android broadcast receiver that starts NotificationAlarmTask with the receiving context each
 * time a broadcast arrives.
 */
package com.dallenia.p2m.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.task.tasks.NotificationAlarmTask;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationAlarmTask.start(context);
    }
}
