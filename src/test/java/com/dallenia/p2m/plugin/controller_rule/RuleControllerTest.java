package com.dallenia.p2m.plugin.controller_rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dallenia.p2m.core.IP2MExecutorPluginAPI;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.rule_api.IRuleObserver;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Workflows of /35 over conditions of /36, set up and started by server requests (JsonExecutor, as a poll runs them). */
@RunWith(RobolectricTestRunner.class)
public class RuleControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Rule 99 instance states, the rule instances enabled, and the actions run on object 21 (uri and sender). */
    private final Map<Integer, RuleState> states = new HashMap<>();
    private final List<Integer> enabled = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private IRuleObserver observer;

    /** A rule plugin (rule 99) whose instances the test switches, and a recorder of the actions run on object 21. */
    private final class Rules extends AbstractPlugin implements IRulePluginAPI, IP2MExecutorPluginAPI {
        @Override public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
            registry.registerPluginAPI(IRulePluginAPI.class, this);
            registry.registerPluginAPI(IP2MExecutorPluginAPI.class, this);
        }
        @Override public int getRuleId() { return 99; }
        @Override public RuleState getRuleState(int instance) { return states.get(instance); }
        @Override public void enableRule(int instance) { enabled.add(instance); }
        @Override public void disableRule(int instance) { enabled.remove((Integer) instance); }
        @Override public void registerObserver(IRuleObserver o) { observer = o; }
        @Override public int getObjectID() { return 21; }
        @Override public P2MError onExec(P2MUri uri, P2MValue value, String sender) {
            actions.add(uri + " " + sender);
            return P2MError.P2M_204_CHANGED;
        }
        @Override public List<IP2MObject> getObjects() { return Collections.emptyList(); }
        @Override public PluginRegistry getRegistry() { return null; }
        @Override public IGenericActivity<?> getPluginActivity() { return null; }
        @Override public IGenericReceiver<?> getPluginReceiver() { return null; }
        @Override public IGenericService<?> getPluginService() { return null; }
        @Override public int getAPIMajorVersion() { return 1; }
        @Override public int getAPITargetMinorVersion() { return 0; }
        @Override public int getAPIRequiredMinorVersion() { return 0; }
        @Override public String pluginName() { return "Rules"; }
        @Override public String pluginVersion() { return "1"; }
    }

    /** Starts the SDK afresh, as a new process does: the singletons go, the app's files and database stay. */
    @Before
    public void start() throws Exception {
        for (String c : new String[] {"sdk.core.P2MCore.INSTANCE", "sdk.plugin.PluginBootstrap.initialized",
                "sdk.plugin.framework.PluginRegistry2.instance", "sdk.plugin.framework.PluginServiceManager.instance",
                "sdk.plugin.framework.database.ClientApiDbImpl.instance", "sdk.plugin.framework.FilePluginLog.instance",
                "sdk.util.AesWrapper.instance", "sdk.config.PlatformDataHolder.instance"}) {
            java.lang.reflect.Field f = Class.forName("com.dallenia.p2m." + c.substring(0, c.lastIndexOf('.')))
                    .getDeclaredField(c.substring(c.lastIndexOf('.') + 1));
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        P2MSDK.init(app, Arrays.asList(new RuleControllerPlugin(), new Rules()), "com.example.app", "2.1");
    }

    private JSONObject run(String method, String uri, String data) throws Exception {
        JsonRpcCodec codec = new JsonRpcCodec();
        String request = "{\"jsonrpc\":\"2.0\",\"id\":\"3\",\"method\":\"" + method + "\",\"params\":{\"uri\":\"" + uri + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}}";
        return new JSONObject(codec.toJsonResponse(new JsonExecutor(app).execute(codec.parseRequest(request))));
    }

    private int status(String method, String uri, String data) throws Exception {
        JSONObject reply = run(method, uri, data);
        return reply.has("result") ? reply.getJSONObject("result").getInt("status") : reply.getJSONObject("error").getInt("code");
    }

    /** A resource's value, or an instance's resources as "id=value" joined with ",". */
    private String read(String uri) throws Exception {
        JSONObject data = run("read", uri, null).getJSONObject("result");
        if (!(data.get("data") instanceof JSONObject)) {
            return data.getString("data");
        }
        JSONArray e = data.getJSONObject("data").getJSONArray("e");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < e.length(); i++) {
            JSONObject item = e.getJSONObject(i);
            out.append(i == 0 ? "" : ",").append(item.getString("n")).append('=').append(item.optString("sv", item.optString("v")));
        }
        return out.toString();
    }

    /** Creates condition /36/id watching rule instance /99/rule, and workflow /35/id on it with ON and OFF actions on /21/id. */
    private void workflow(int id, int rule, int dwell) throws Exception {
        workflow(id, rule, dwell, "/21/" + id + "/21", "/21/" + id + "/20");
    }

    private void workflow(int id, int rule, int dwell, String on, String off) throws Exception {
        assertEquals("/36/" + id, run("create", "/36", "{\"e\":[{\"n\":\"0\",\"v\":\"0\"},{\"n\":\"1\",\"sv\":\"/99/" + rule
                + "\"},{\"n\":\"2\",\"v\":\"" + dwell + "\"}]}").getJSONObject("result").getString("data"));
        assertEquals("/35/" + id, run("create", "/35", "{\"e\":[{\"n\":\"0\",\"v\":\"" + id + "\"},{\"n\":\"1/0\",\"sv\":\""
                + on + "\"},{\"n\":\"2/0\",\"sv\":\"" + off + "\"}]}").getJSONObject("result").getString("data"));
    }

    private void rule(int instance, RuleState state) {
        states.put(instance, state);
        observer.ruleStateChanged(99, instance, state);
    }

    @Test
    public void aStartedWorkflowRunsItsOnActionWhenItsRuleActivatesAndItsOffActionWhenItDrops() throws Exception {
        states.put(0, RuleState.RULE_DEACTIVATED);
        workflow(0, 0, 0);
        assertEquals(204, status("exec", "/35/0/3", null));
        assertEquals("[0]", enabled.toString());
        assertEquals("true", read("/35/0/5"));

        rule(0, RuleState.RULE_ACTIVATED);
        assertEquals(1, actions.size());
        String sender = actions.get(0).replace("/21/0/21 ", "");
        assertTrue(sender, sender.matches("/35/0:\\d+"));
        assertTrue(read("/37/0"), read("/37/0").matches("0=" + sender + ",1=3,2/0=0,3=\\d+"));   // SUCCESS, caused by condition 0

        rule(0, RuleState.RULE_DEACTIVATED);
        assertEquals("/21/0/20", actions.get(1).split(" ")[0]);
        assertTrue(read("/37/0"), read("/37/0").startsWith("0=" + actions.get(1).split(" ")[1] + ",1=1,"));   // INACTIVE

        assertEquals(204, status("exec", "/35/0/4", null));
        assertEquals("[]", enabled.toString());
        assertEquals("false", read("/35/0/5"));
        assertEquals(203, status("exec", "/35/0/4", null));
    }

    @Test
    public void aDwellTimeWaitsForItsAlarm() throws Exception {
        states.put(0, RuleState.RULE_DEACTIVATED);
        workflow(0, 0, 1);
        assertEquals(204, status("exec", "/35/0/3", null));
        rule(0, RuleState.RULE_ACTIVATED);
        assertEquals("[]", actions.toString());
        assertTrue(read("/37/0"), read("/37/0").contains(",1=2,"));   // ACTIVE

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
        alarm.operation.send();   // the system fires it: the generic receiver hands it to the task service
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        TaskBaseService service = Robolectric.buildService(TaskBaseService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        for (int i = 0; i < 100 && actions.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("/21/0/21", actions.get(0).split(" ")[0]);
        assertTrue(read("/37/0"), read("/37/0").contains(",1=3,"));
    }

    @Test
    public void aWorkflowWithACycleOrAMissingConditionIsRefused() throws Exception {
        // /36/0 (any of /36/1) and /36/1 (all of /36/0) need each other
        assertEquals(201, status("create", "/36", "{\"e\":[{\"n\":\"0\",\"v\":\"2\"},{\"n\":\"4/0\",\"v\":\"1\"}]}"));
        assertEquals(201, status("create", "/36", "{\"e\":[{\"n\":\"0\",\"v\":\"3\"},{\"n\":\"4/0\",\"v\":\"0\"}]}"));
        assertEquals(201, status("create", "/35", "{\"e\":[{\"n\":\"0\",\"v\":\"0\"}]}"));
        assertEquals(402, status("exec", "/35/0/3", null));
        assertEquals(201, status("create", "/35", "{\"e\":[{\"n\":\"0\",\"v\":\"7\"}]}"));
        assertEquals(402, status("exec", "/35/1/3", null));
        assertEquals("false", read("/35/0/5"));
        assertEquals("[]", enabled.toString());
    }

    @Test
    public void aStartedWorkflowSurvivesARestart() throws Exception {
        states.put(0, RuleState.RULE_ACTIVATED);
        workflow(0, 0, 0);
        assertEquals(204, status("exec", "/35/0/3", null));
        assertEquals(1, actions.size());   // its rule was already active

        start();
        assertEquals("true", read("/35/0/5"));
        rule(0, RuleState.RULE_DEACTIVATED);
        assertEquals("/21/0/20", actions.get(1).split(" ")[0]);
        assertEquals(204, status("exec", "/35/0/4", null));
        assertEquals("[]", enabled.toString());
    }

    @Test
    public void aRuleSharedByTwoWorkflowsIsReleasedByTheLastStopAndAServerStopRunsNoOffActionElsewhere() throws Exception {
        states.put(0, RuleState.RULE_ACTIVATED);
        workflow(0, 0, 0);
        workflow(1, 0, 0);
        assertEquals(204, status("exec", "/35/0/3", null));
        assertEquals(204, status("exec", "/35/1/3", null));
        assertEquals("[0]", enabled.toString());   // enabled on its first use only
        assertEquals(2, actions.size());
        assertEquals(405, status("delete", "/35/0", null));   // still started

        assertEquals(204, status("exec", "/35/0/4", null));
        assertEquals("[0]", enabled.toString());   // workflow 1 still holds it
        assertEquals(204, status("exec", "/35/1/4", null));
        assertEquals("[]", enabled.toString());
        assertEquals(2, actions.size());   // the server stopped them: their OFF actions on /21 are skipped
        assertEquals(202, status("delete", "/35/0", null));
    }

    @Test
    public void anActionStartsAndStopsAnotherWorkflow() throws Exception {
        states.put(0, RuleState.RULE_DEACTIVATED);
        states.put(1, RuleState.RULE_DEACTIVATED);
        workflow(0, 0, 0, "/35/1/3", "/35/1/4");
        workflow(1, 1, 0);
        workflow(2, 0, 0);
        assertEquals(204, status("exec", "/35/0/3", null));
        assertEquals(204, status("exec", "/35/2/3", null));
        rule(0, RuleState.RULE_ACTIVATED);   // workflows 0 and 2 succeed: 0 starts 1
        assertEquals("true", read("/35/1/5"));
        assertEquals("[0, 1]", enabled.toString());
        rule(0, RuleState.RULE_DEACTIVATED);
        assertEquals("false", read("/35/1/5"));
        assertEquals("[0]", enabled.toString());
    }
}
