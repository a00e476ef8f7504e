/*
 * Broadcast receiver for the rule alarm: an intent whose action is ACTION_TRIGGER_ALARM_EVENT
 * makes the plugin fire a timer event, while a null intent or any other action is only logged.
 */
package com.dallenia.p2m.plugin.controller_rule;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;

public final class RuleAlarmReceiver extends AbstractGenericReceiver<RuleControllerPlugin> {

    public static final String ACTION_TRIGGER_ALARM_EVENT = "com.dallenia.p2m.plugin.controller_rule.ACTION_TRIGGER_ALARM_EVENT";

    /**
     * Request code of the PendingIntent built in RuleControllerPlugin.createAlarmIntent.
     */
    public static final int ALARM_REQUEST_CODE = 1000;

    private static final String TAG = "RuleController";

    public RuleAlarmReceiver(RuleControllerPlugin plugin) {
        super(plugin);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            pluginLog().e(TAG, "onReceive - intent is null");
        else {
            String action = intent.getAction();
            // The constant is on the left, so a null action falls through to the logging branch.
            if (ACTION_TRIGGER_ALARM_EVENT.equals(action))
                plugin.fireTimerEvent();
            else
                pluginLog().e(TAG, "onReceive - unhandled action " + action);
        }
    }
}
