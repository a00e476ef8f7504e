package com.dallenia.p2m.plugin.rule_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.GenericReceiver;
import com.dallenia.p2m.sdk.task.tasks.PluginReceiverTask;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleAppPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();

    /** A server request through the SDK's executor: the reply's status, or its error code. */
    static JSONObject request(Context context, String method, String uri, String data) throws Exception {
        JsonRpcCodec codec = new JsonRpcCodec();
        String request = "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"method\":\"" + method + "\",\"params\":{\"uri\":\"" + uri
                + "\"" + (data == null ? "" : ",\"data\":" + data) + "}}";
        return new JSONObject(codec.toJsonResponse(new JsonExecutor(context).execute(codec.parseRequest(request))));
    }

    private int status(String method, String uri, String data) throws Exception {
        JSONObject reply = request(app, method, uri, data);
        return reply.has("result") ? reply.getJSONObject("result").getInt("status") : reply.getJSONObject("error").getInt("code");
    }

    private String read(String uri) throws Exception {
        return request(app, "read", uri, null).getJSONObject("result").getString("data");
    }

    /** The application comes to the foreground, then the watcher's alarm goes off as Android delivers it. */
    private void foreground(String pkg) throws Exception {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Thread.sleep(2);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new GenericReceiver().onReceive(app, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        new PluginReceiverTask(shadowOf(app).getNextStartedService()).setContext(app).execute();
    }

    @Test
    public void theRulesApplicationInTheForegroundActivatesItAndAnotherDeactivatesIt() throws Exception {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        P2MSDK.init(app, Collections.singletonList(new RuleAppPlugin()), "app", "1");
        IRulePluginAPI api = P2MCore.getInstance(app).getPluginAPI(IRulePluginAPI.class).iterator().next();
        api.registerObserver((rule, inst, state) -> states.add(rule + "/" + inst + " " + state));
        // the command disables rule 1, whose status then reads 0
        assertEquals(201, status("create", "/32/0", "{\"e\":[{\"n\":\"0\",\"sv\":\"com.example.maps\"},"
                + "{\"n\":\"1\",\"sv\":\"/32/1/4\"},{\"n\":\"2\",\"v\":\"5\"}]}"));
        assertEquals(201, status("create", "/32/1", "{\"e\":[{\"n\":\"0\",\"sv\":\"com.example.none\"}]}"));
        assertEquals(204, status("exec", "/32/0/3", null));
        assertEquals("1", read("/32/0/5"));

        foreground("com.example.maps");
        assertEquals("[32/0 RULE_ACTIVATED]", states.toString());
        assertEquals("0", read("/32/1/5"));
        assertEquals("RULE_ACTIVATED", api.getRuleState(0).name());
        foreground("com.example.mail");
        assertEquals("RULE_DEACTIVATED", api.getRuleState(0).name());

        foreground("com.example.maps");
        assertEquals(204, status("exec", "/32/0/4", null));
        assertEquals("[32/0 RULE_ACTIVATED, 32/0 RULE_DEACTIVATED, 32/0 RULE_ACTIVATED, 32/0 RULE_DEACTIVATED]", states.toString());
        assertEquals("0", read("/32/0/5"));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
