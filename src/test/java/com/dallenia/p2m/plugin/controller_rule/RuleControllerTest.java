package com.dallenia.p2m.plugin.controller_rule;

import static com.dallenia.p2m.plugin.ServerDevice.android;
import static com.dallenia.p2m.plugin.ServerDevice.batch;
import static com.dallenia.p2m.plugin.ServerDevice.context;
import static com.dallenia.p2m.plugin.ServerDevice.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.alvario.cpottawa.AndroidSystem;
import com.dallenia.p2m.plugin.ServerDevice;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin;
import com.dallenia.p2m.sdk.P2MSDK;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Workflows of /35 over conditions of /36 on airplane-mode rule instances (/33), set up and started by the stand-in
 * server; their ON and OFF actions enable and disable airplane-mode rule /33/1, and /37/0 reports their status.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleControllerTest {
    @Before
    public void registerWithTheServer() throws Exception {
        ServerDevice.start(new RuleControllerPlugin(), new RuleAirplaneModePlugin());
        // /33/0 is active with airplane mode on; /33/1, the actions' target, starts disabled
        assertEquals("204 201 204", serve("write /33/0/0 \"data\":\"0\"",
                "create /33/1 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"2\"},{\"n\":\"1\",\"sv\":\"\"}]}", "exec /33/1/3"));
    }

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    /** The statuses of the replies; a read's value after its status ("205=..."), an instance's as "id:value,...". */
    private String serve(String... requests) throws Exception {
        JSONArray replies = batch(requests);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < replies.length(); i++) {
            JSONObject reply = replies.getJSONObject(i);
            JSONObject result = reply.optJSONObject("result");
            out.append(i == 0 ? "" : " ").append(status(reply));
            Object data = result == null || !requests[i].startsWith("read") ? null : result.get("data");
            if (data instanceof JSONObject) {
                JSONArray e = ((JSONObject) data).getJSONArray("e");
                for (int j = 0; j < e.length(); j++) {
                    out.append(j == 0 ? "=" : ",").append(e.getJSONObject(j).getString("n")).append(':')
                            .append(e.getJSONObject(j).optString("sv", e.getJSONObject(j).optString("v")));
                }
            } else if (data != null) {
                out.append('=').append(data);
            }
        }
        return out.toString();
    }

    /** Creates condition /36/id on rule instance /33/rule with the dwell time, and workflow /35/id on it (actions: null for none). */
    private String workflow(int id, int rule, int dwell, String on, String off) throws Exception {
        return serve("create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"},{\"n\":\"1\",\"sv\":\"/33/" + rule + "\"},{\"n\":\"2\",\"v\":\"" + dwell + "\"}]}",
                "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"" + id + "\"}" + (on == null ? ""
                        : ",{\"n\":\"1/0\",\"sv\":\"" + on + "\"},{\"n\":\"2/0\",\"sv\":\"" + off + "\"}") + "]}");
    }

    /** Android's part when airplane mode is switched: the setting changes and the broadcast goes out. */
    private void airplaneMode(boolean on) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        android.settle();
    }

    @Test
    public void aStartedWorkflowRunsItsOnActionWhenItsRuleActivatesAndItsOffActionWhenItDrops() throws Exception {
        assertEquals("201 201", workflow(0, 0, 0, "/33/1/2", "/33/1/3"));
        assertEquals("204 205=1 205=true", serve("exec /35/0/3", "read /33/0/4", "read /35/0/5"));   // the rule is enabled

        airplaneMode(true);
        String on = serve("read /33/1/4", "read /37/0");
        assertTrue(on, on.matches("205=1 205=0:/35/0:\\d+,1:3,2/0:0,3:\\d{10}"));   // the ON action ran; SUCCESS, from condition 0, at a time in seconds

        airplaneMode(false);
        String off = serve("read /33/1/4", "read /37/0");
        assertTrue(off, off.matches("205=0 205=0:/35/0:\\d+,1:1,2/0:0,3:\\d+"));   // the OFF action ran; INACTIVE

        assertEquals("204 205=0 205=false 203", serve("exec /35/0/4", "read /33/0/4", "read /35/0/5", "exec /35/0/4"));
    }

    @Test
    public void aDwellTimeWaitsForItsAlarm() throws Exception {
        assertEquals("201 201 204", workflow(0, 0, 1, "/33/1/2", "/33/1/3") + " " + serve("exec /35/0/3"));
        airplaneMode(true);
        String active = serve("read /33/1/4", "read /37/0/1");
        assertEquals("205=0 205=2", active);   // ACTIVE: nothing ran yet

        Thread.sleep(1000);
        android.settle();   // the alarm is due: its broadcast goes through the generic receiver to RuleAlarmReceiver
        assertEquals("205=1 205=3", serve("read /33/1/4", "read /37/0/1"));
    }

    @Test
    public void aWorkflowWithACycleOrAMissingConditionIsRefused() throws Exception {
        // /36/0 (any of /36/1) and /36/1 (all of /36/0) need each other; /35/1's condition /36/7 is missing
        assertEquals("201 201 201 201 402 402 205=false", serve("create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"2\"},{\"n\":\"4/0\",\"v\":\"1\"}]}",
                "create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"3\"},{\"n\":\"4/0\",\"v\":\"0\"}]}",
                "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"}]}", "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"7\"}]}",
                "exec /35/0/3", "exec /35/1/3", "read /35/0/5"));
    }

    @Test
    public void aCounterWithoutAPeriodIsRefused() throws Exception {
        assertEquals("201 201 201 402", serve("create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"},{\"n\":\"1\",\"sv\":\"/33/0\"},{\"n\":\"2\",\"v\":\"0\"}]}",
                "create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"4\"},{\"n\":\"4/0\",\"v\":\"0\"},{\"n\":\"5\",\"v\":\"2\"}]}",
                "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"1\"}]}", "exec /35/0/3"));
    }

    @Test
    public void aStartedWorkflowSurvivesARestart() throws Exception {
        airplaneMode(true);
        assertEquals("201 201", workflow(0, 0, 0, "/33/1/2", "/33/1/3"));
        assertEquals("204 205=1", serve("exec /35/0/3", "read /33/1/4"));   // its rule was already active

        AndroidSystem.newProcess();
        P2MSDK.init(context, Arrays.<AbstractPlugin>asList(new RuleControllerPlugin(), new RuleAirplaneModePlugin()));
        assertEquals("205=true", serve("read /35/0/5"));
        airplaneMode(false);
        assertEquals("205=0 204 205=0", serve("read /33/1/4", "exec /35/0/4", "read /33/0/4"));   // OFF ran; Stop releases the rule
    }

    @Test
    public void aRuleSharedByTwoWorkflowsIsReleasedByTheLastStopAndAServerStopRunsOnlyTheOffActionsHere() throws Exception {
        airplaneMode(true);
        // workflow 0's OFF actions: disable /33/1 on this device, and stop workflow 1 (a /35 action, external)
        assertEquals("201 201", serve("create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"},{\"n\":\"1\",\"sv\":\"/33/0\"},{\"n\":\"2\",\"v\":\"0\"}]}",
                "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"},{\"n\":\"1/0\",\"sv\":\"/33/1/2\"},"
                        + "{\"n\":\"2/0\",\"sv\":\"/33/1/3\"},{\"n\":\"2/1\",\"sv\":\"/35/1/4\"}]}"));
        assertEquals("201 201", workflow(1, 0, 0, null, null));
        assertEquals("204 204 205=1 405", serve("exec /35/0/3", "exec /35/1/3", "read /33/1/4", "delete /35/0"));
        String status = serve("read /37/0");
        // the server stops workflow 0: /33/1 is disabled again, workflow 1 still runs and holds the rule, and no status is reported
        assertEquals("204 205=0 205=true 205=1 " + status, serve("exec /35/0/4", "read /33/1/4", "read /35/1/5", "read /33/0/4", "read /37/0"));
        assertEquals("204 205=0 202", serve("exec /35/1/4", "read /33/0/4", "delete /35/0"));
    }

    @Test
    public void anActionStartsAndStopsAnotherWorkflow() throws Exception {
        assertEquals("201 201", workflow(0, 0, 0, "/35/1/3", "/35/1/4"));
        assertEquals("201 201", workflow(1, 0, 0, null, null));
        assertEquals("201 201", workflow(2, 0, 0, "/33/1/2", "/33/1/3"));
        assertEquals("204 204", serve("exec /35/0/3", "exec /35/2/3"));
        airplaneMode(true);   // workflows 0 and 2 succeed: 0 starts 1
        assertEquals("205=true 205=1", serve("read /35/1/5", "read /33/1/4"));
        airplaneMode(false);
        assertEquals("205=false 205=0", serve("read /35/1/5", "read /33/1/4"));
    }
}
