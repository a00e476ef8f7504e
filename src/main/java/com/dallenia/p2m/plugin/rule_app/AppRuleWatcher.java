package com.dallenia.p2m.plugin.rule_app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;
import com.dallenia.p2m.plugin.rule_app.beans.AppRule;
import com.dallenia.p2m.plugin.rule_app.beans.AppRuleListener;
import com.dallenia.p2m.plugin.rule_app.beans.AppRuleRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the foreground application for the enabled rules. An alarm, set for the shortest scan
 * interval, brings its check broadcast back to this receiver; each rule then looks at the usage
 * events since its record's timestamp. The rule's application moving to the foreground enables the
 * rule, another application disables it, and no foreground change leaves it as it is.
 */
final class AppRuleWatcher extends AbstractGenericReceiver<RuleAppPlugin> {

    static final String ACTION_CHECK = "com.dallenia.p2m.plugin.rule_app.ACTION_CHECK_FOREGROUND_APP";
    private static final int ALARM_REQUEST_CODE = 3200;

    private final AppRuleListener listener;
    private final Map<Integer, AppRuleRecord> records = new HashMap<Integer, AppRuleRecord>();

    AppRuleWatcher(RuleAppPlugin plugin, AppRuleListener listener) {
        super(plugin);
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_CHECK.equals(intent.getAction())) {
            check();
        } else {
            pluginLog().w(RuleAppPlugin.TAG, "Unhandled broadcast " + intent);
        }
    }

    /**
     * Watches the rule from now on (a rule already watched under the same instance is replaced),
     * with its first check at once.
     */
    synchronized void enable(AppRule rule) {
        records.put(rule.getInstanceId(), new AppRuleRecord(rule));
        listener.onInstanceEnabled(rule.getInstanceId());
        schedule();
    }

    synchronized void disable(int instanceId) {
        AppRuleRecord record = records.remove(instanceId);
        if (record != null) {
            listener.onRuleDisabled(record.getRule());
        }
        listener.onInstanceDisabled(instanceId);
        schedule();
    }

    /**
     * Watches a rule that was enabled before this process started, without telling the listener.
     */
    synchronized void restore(AppRule rule) {
        records.put(rule.getInstanceId(), new AppRuleRecord(rule));
        schedule();
    }

    synchronized void check() {
        long now = System.currentTimeMillis();
        List<AppRule> entered = new ArrayList<AppRule>();
        for (AppRuleRecord record : records.values()) {
            AppRule rule = record.getRule();
            String app = foregroundApp(record.getTimestamp(), now);
            record.setTimestamp(now);
            if (rule.getPackageName().equals(app)) {
                entered.add(rule);
            } else if (app != null) {
                listener.onRuleDisabled(rule);
            }
        }
        // Leaving rules are told first, so the one that enters is the one left active.
        for (AppRule rule : entered) {
            listener.onRuleEnabled(rule);
        }
        schedule();
    }

    /**
     * The application that last moved to the foreground in [begin, end), or null when none did
     * (or usage access is missing).
     */
    private String foregroundApp(long begin, long end) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        UsageStatsManager usm = (UsageStatsManager) p2mApi().getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = usm.queryEvents(begin, end);
        UsageEvents.Event event = new UsageEvents.Event();
        String app = null;
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                app = event.getPackageName();
            }
        }
        return app;
    }

    /**
     * Sets the alarm for the shortest interval after the last check (a new rule: at once), or
     * cancels it when no rule is watched.
     */
    private void schedule() {
        Context context = p2mApi().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE,
                p2mApi().getPluginBroadcastIntent(ACTION_CHECK), PendingIntent.FLAG_UPDATE_CURRENT);
        long next = Long.MAX_VALUE;
        for (AppRuleRecord record : records.values()) {
            next = Math.min(next, record.getTimestamp() + record.getRule().getScanTimeoutMillis());
        }
        if (next == Long.MAX_VALUE) {
            alarmManager.cancel(pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, next, pendingIntent);
        }
    }
}
