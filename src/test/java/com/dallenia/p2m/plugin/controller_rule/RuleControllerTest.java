package com.dallenia.p2m.plugin.controller_rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvario.cpottawa.AndroidSystem;
import com.alvario.cpottawa.server.StandInServer;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Workflows of /35 over conditions of /36 on rule instances, set up and started by the stand-in server; /37/0 reports
 * their status. The rule (99) is a stand-in the test switches; the actions run on object 21 are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem android = new AndroidSystem();
    private StandInServer server;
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

    @Before
    public void registerWithTheServer() throws Exception {
        AndroidSystem.newProcess();
        server = new StandInServer(0, StandInServer.PLACEHOLDER_PSK, true);
        start();
        P2MSDK.bootstrap(context, server.url("/bootstrap"));
        android.settle();
        server.next("/ops", 0);
    }

    private void start() {
        P2MSDK.init(context, Arrays.asList(new RuleControllerPlugin(), new Rules()), "com.example.app", "1.0");
    }

    @After
    public void stop() throws Exception {
        android.settle();
        server.stop();
        AndroidSystem.newProcess();
    }

    /** Runs the requests ("method uri params...") at the server's next poll; the device's replies. */
    private JSONArray replies(String... requests) throws Exception {
        StringBuilder batch = new StringBuilder();
        for (int i = 0; i < requests.length; i++) {
            String[] request = requests[i].split(" ", 3);
            batch.append(i == 0 ? "[" : ",").append("{\"jsonrpc\":\"2.0\",\"id\":\"").append(i).append("\",\"method\":\"")
                    .append(request[0]).append("\",\"params\":{\"uri\":\"").append(request[1]).append('"')
                    .append(request.length > 2 ? "," + request[2] : "").append("}}");
        }
        server.queue(batch.append(']').toString());
        P2MSDK.retry(context);
        return new JSONArray(android.await(() -> server.next("/ops", 0), 20));
    }

    /** The statuses of the replies; a read's value after its status ("205=..."), an instance's as "id:value,...". */
    private String serve(String... requests) throws Exception {
        JSONArray replies = replies(requests);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < replies.length(); i++) {
            JSONObject reply = replies.getJSONObject(i);
            JSONObject result = reply.optJSONObject("result");
            out.append(i == 0 ? "" : " ").append(result == null ? reply.getJSONObject("error").getInt("code") : result.getInt("status"));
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

    /** Creates condition /36/id on rule instance /99/rule with the dwell time, and workflow /35/id on it (actions: null for none). */
    private String workflow(int id, int rule, int dwell, String on, String off) throws Exception {
        return serve("create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"},{\"n\":\"1\",\"sv\":\"/99/" + rule + "\"},{\"n\":\"2\",\"v\":\"" + dwell + "\"}]}",
                "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"" + id + "\"}" + (on == null ? ""
                        : ",{\"n\":\"1/0\",\"sv\":\"" + on + "\"},{\"n\":\"2/0\",\"sv\":\"" + off + "\"}") + "]}");
    }

    /** The rule plugin reports a new state of its instance. */
    private void rule(int instance, RuleState state) {
        states.put(instance, state);
        observer.ruleStateChanged(99, instance, state);
        android.settle();
    }

    @Test
    public void aStartedWorkflowRunsItsOnActionWhenItsRuleActivatesAndItsOffActionWhenItDrops() throws Exception {
        states.put(0, RuleState.RULE_DEACTIVATED);
        assertEquals("201 201", workflow(0, 0, 0, "/21/0/21", "/21/0/20"));
        assertEquals("204 205=true", serve("exec /35/0/3", "read /35/0/5"));
        assertEquals("[0]", enabled.toString());   // the rule is enabled

        rule(0, RuleState.RULE_ACTIVATED);
        assertEquals(1, actions.size());
        String sender = actions.get(0).replace("/21/0/21 ", "");   // the ON action ran
        assertTrue(sender, sender.matches("/35/0:\\d+"));
        String success = serve("read /37/0");
        assertTrue(success, success.matches("205=0:" + sender + ",1:3,2/0:0,3:\\d+"));   // SUCCESS, from condition 0

        rule(0, RuleState.RULE_DEACTIVATED);
        assertEquals("/21/0/20", actions.get(1).split(" ")[0]);   // the OFF action ran
        String inactive = serve("read /37/0");
        assertTrue(inactive, inactive.matches("205=0:" + actions.get(1).split(" ")[1] + ",1:1,2/0:0,3:\\d+"));   // INACTIVE

        assertEquals("204 205=false 203", serve("exec /35/0/4", "read /35/0/5", "exec /35/0/4"));
        assertEquals("[]", enabled.toString());
    }

    @Test
    public void aDwellTimeWaitsForItsAlarm() throws Exception {
        states.put(0, RuleState.RULE_DEACTIVATED);
        assertEquals("201 201 204", workflow(0, 0, 1, "/21/0/21", "/21/0/20") + " " + serve("exec /35/0/3"));
        rule(0, RuleState.RULE_ACTIVATED);
        assertEquals("[] 205=2", actions + " " + serve("read /37/0/1"));   // ACTIVE: nothing ran yet

        Thread.sleep(1000);
        android.settle();   // the alarm is due: its broadcast goes through the generic receiver to RuleAlarmReceiver
        assertEquals(1, actions.size());
        assertEquals("205=3", serve("read /37/0/1"));
    }

    @Test
    public void aWorkflowWithACycleOrAMissingConditionIsRefused() throws Exception {
        // /36/0 (any of /36/1) and /36/1 (all of /36/0) need each other; /35/1's condition /36/7 is missing
        assertEquals("201 201 201 201 402 402 205=false", serve("create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"2\"},{\"n\":\"4/0\",\"v\":\"1\"}]}",
                "create /36 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"3\"},{\"n\":\"4/0\",\"v\":\"0\"}]}",
                "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"}]}", "create /35 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"7\"}]}",
                "exec /35/0/3", "exec /35/1/3", "read /35/0/5"));
        assertEquals("[]", enabled.toString());
    }

    @Test
    public void aStartedWorkflowSurvivesARestart() throws Exception {
        states.put(0, RuleState.RULE_ACTIVATED);
        assertEquals("201 201", workflow(0, 0, 0, "/21/0/21", "/21/0/20"));
        assertEquals("204", serve("exec /35/0/3"));
        assertEquals(1, actions.size());   // its rule was already active

        AndroidSystem.newProcess();
        start();
        assertEquals("205=true", serve("read /35/0/5"));
        rule(0, RuleState.RULE_DEACTIVATED);
        assertEquals("/21/0/20", actions.get(1).split(" ")[0]);   // OFF ran
        assertEquals("204", serve("exec /35/0/4"));
        assertEquals("[]", enabled.toString());   // Stop releases the rule
    }

    @Test
    public void aRuleSharedByTwoWorkflowsIsReleasedByTheLastStopAndAServerStopRunsNoOffActionElsewhere() throws Exception {
        states.put(0, RuleState.RULE_ACTIVATED);
        assertEquals("201 201", workflow(0, 0, 0, "/21/0/21", "/21/0/20"));
        assertEquals("201 201", workflow(1, 0, 0, null, null));
        assertEquals("204 204 405", serve("exec /35/0/3", "exec /35/1/3", "delete /35/0"));
        assertEquals("[0]", enabled.toString());   // enabled on its first use only
        assertEquals("204", serve("exec /35/0/4"));
        assertEquals("[0]", enabled.toString());   // workflow 1 still holds the rule
        assertEquals("204 202", serve("exec /35/1/4", "delete /35/0"));
        assertEquals("[]", enabled.toString());
        assertEquals(1, actions.size());   // the server stopped workflow 0: its OFF action on /21 was skipped
    }

    @Test
    public void anActionStartsAndStopsAnotherWorkflow() throws Exception {
        states.put(0, RuleState.RULE_DEACTIVATED);
        assertEquals("201 201", workflow(0, 0, 0, "/35/1/3", "/35/1/4"));
        assertEquals("201 201", workflow(1, 0, 0, null, null));
        assertEquals("201 201", workflow(2, 0, 0, "/21/2/21", "/21/2/20"));
        assertEquals("204 204", serve("exec /35/0/3", "exec /35/2/3"));
        rule(0, RuleState.RULE_ACTIVATED);   // workflows 0 and 2 succeed: 0 starts 1
        assertEquals("205=true", serve("read /35/1/5"));
        rule(0, RuleState.RULE_DEACTIVATED);
        assertEquals("205=false", serve("read /35/1/5"));
        assertEquals(2, actions.size());   // workflow 2 ran its ON and OFF actions
    }
}
