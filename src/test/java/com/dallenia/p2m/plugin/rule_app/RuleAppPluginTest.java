/*
 * Runs application-usage rules through the server's requests and fakes the foreground application
 * by adding MOVE_TO_FOREGROUND events to Robolectric's UsageStatsManager. start() sets the
 * usage-access mode before starting the plugin and keeps the first rule API, whose observer
 * appends each state to states. foreground() then waits for exactly one new report and returns it.
 * Enabling, disabling and the rule's command are checked through the Status resource, getRuleState
 * and the alarms left scheduled.
 */
package com.dallenia.p2m.plugin.rule_app;

import static com.dallenia.p2m.plugin.ServerDevice.android;
import static com.dallenia.p2m.plugin.ServerDevice.statuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;

import com.dallenia.p2m.plugin.ServerDevice;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Application-usage rules, set up by the stand-in server; the foreground application comes from usage events. */
@RunWith(RobolectricTestRunner.class)
public class RuleAppPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    /**
     * The first rule API that getPluginAPI returns, set by start().
     */
    private IRulePluginAPI api;

    private void start(int usageAccess) throws Exception {
        // The usage-stats app-op for this package is set before the plugin starts: MODE_ALLOWED
        // gives usage access, and MODE_DEFAULT is the case without it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), usageAccess);
        ServerDevice.start(new RuleAppPlugin());
        api = P2MCore.getInstance(app).getPluginAPI(IRulePluginAPI.class).iterator().next();
        // Appends entries such as "32/0 RULE_ACTIVATED"; foreground() reads from the index it
        // noted.
        api.registerObserver((rule, inst, state) -> states.add(rule + "/" + inst + " " + state));
    }

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    /** The application moves to the foreground; the watcher's next alarm tells the rule state it leads to. */
    private String foreground(String pkg) throws Exception {
        // Index of the first report this event can cause, so earlier reports are skipped.
        int seen = states.size();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The 2 ms pause means any event added later has a strictly later timestamp than this one.
        Thread.sleep(2);
        // The lambda yields null until a report past seen exists, then that first new report,
        // which await returns.
        return android.await(() -> states.size() > seen ? states.get(seen) : null, 5);
    }

    /** The Status resource of the rule instance: 1 enabled, 0 disabled. */
    private int status(int instance) {
        // Read from the core's dispatcher directly, without a server request.
        return P2MCore.getInstance(app).getDispatcher().readResourceValue(32, instance, 5).getValue().asInteger();
    }

    @Test
    public void theRulesApplicationInTheForegroundActivatesItAnotherDeactivatesItDisableReleasesIt() throws Exception {
        start(AppOpsManager.MODE_ALLOWED);
        // rule 0 watches the maps application every second; its command disables rule 1
        assertEquals("201 201 204", statuses("create /32/0 \"data\":{\"e\":[{\"n\":\"0\",\"sv\":\"com.example.maps\"},"
                        + "{\"n\":\"1\",\"sv\":\"/32/1/4\"},{\"n\":\"2\",\"v\":\"1\"}]}",
                "create /32/1 \"data\":{\"e\":[{\"n\":\"0\",\"sv\":\"com.example.none\"}]}", "exec /32/0/3"));
        // Enabling rule 0 sets its Status to 1.
        assertEquals(1, status(0));

        // With the maps application in front, rule 0 activates, getRuleState agrees, and rule 1's
        // Status reads 0.
        assertEquals("32/0 RULE_ACTIVATED", foreground("com.example.maps"));
        assertEquals(RuleState.RULE_ACTIVATED, api.getRuleState(0));
        assertEquals(0, status(1));
        // Any other package in front deactivates the rule.
        assertEquals("32/0 RULE_DEACTIVATED", foreground("com.example.mail"));
        assertEquals(RuleState.RULE_DEACTIVATED, api.getRuleState(0));

        assertEquals("32/0 RULE_ACTIVATED", foreground("com.example.maps"));
        // Disabling while activated makes the last report DEACTIVATED and drops the Status to 0.
        assertEquals("204", statuses("exec /32/0/4"));
        assertEquals("32/0 RULE_DEACTIVATED", states.get(states.size() - 1));
        assertEquals(0, status(0));
        // No scheduled alarm may still carry the watcher's check action, which shows the periodic
        // checks ended with the disable.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertNotEquals(AppRuleWatcher.ACTION_CHECK, shadowOf(alarm.operation).getSavedIntent().getStringExtra("PluginAction"));
        }
    }

    @Test
    public void withoutUsageAccessTheActivityAsksForItAndBadValuesAreRefused() throws Exception {
        start(AppOpsManager.MODE_DEFAULT);
        // Of the five replies, create and enable succeed, a non-URI for resource 1 and an interval
        // of 0 for resource 2 get 400, and 30 for resource 2 is accepted.
        assertEquals("201 204 400 400 204", statuses("create /32/0 \"data\":{\"e\":[{\"n\":\"0\",\"sv\":\"com.example.maps\"}]}",
                "exec /32/0/3", "write /32/0/1 \"data\":\"not a uri\"", "write /32/0/2 \"data\":\"0\"", "write /32/0/2 \"data\":\"30\""));

        // Without usage access, enabling queued an activity; building GenericActivity from it
        // shows an AlertDialog.
        Activity activity = Robolectric.buildActivity(GenericActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive button opens the usage-access settings screen, and the activity then
        // finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.settle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
