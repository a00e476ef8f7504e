/*
 * Backs the scheduler with Android's AlarmManager and uses one pending intent as the alarm target.
 * AlarmManager keeps one alarm per matching pending intent, so a new schedule call replaces the
 * earlier alarm and cancel removes it.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.component.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.dallenia.p2m.plugin.controller_rule.engine.component.Scheduler;

/**
 * Schedules the engine to run in a future time.
 */
public final class AlarmScheduler implements Scheduler {
    private final AlarmManager alarmManager;
    private final PendingIntent pendingIntent;

    public AlarmScheduler(Context context, PendingIntent pendingIntent) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void schedule(long runTime) {
        // RTC_WAKEUP reads runTime as wall-clock milliseconds and wakes the device when the alarm
        // fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, runTime, pendingIntent);
    }

    @Override
    public void cancel() {
        alarmManager.cancel(pendingIntent);
    }
}
