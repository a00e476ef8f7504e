/*
 * Drives CaptivatePlugin's Cordova actions end to end. Each test launches the app in a fresh
 * process and calls actions through App.exec, as the page's bridge would. AndroidSystem then runs
 * the services, alarms and loopers those calls set off, and the test reads what the StandInServer
 * received. Setup and teardown both reset the SDK's static singletons, so no state carries from
 * one test to the next.
 */
package com.dallenia.p2m.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alvario.cpottawa.AndroidSystem;
import com.alvario.cpottawa.App;
import com.alvario.cpottawa.R;
import com.alvario.cpottawa.server.StandInServer;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstanceStore;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** CaptivatePlugin's actions, called from MainActivity's start as the page calls them, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CaptivatePluginTest {
    private final AndroidSystem android = new AndroidSystem();
    private StandInServer server;
    private App app;

    @Before
    public void start() throws Exception {
        // Reset before launch too, so the SDK starts from empty singletons even if an earlier test
        // class left them set.
        AndroidSystem.newProcess();
        server = new StandInServer(0, StandInServer.PLACEHOLDER_PSK, true);
        app = App.launch();
        // Lets the services and broadcasts that the launch started finish, so each test begins
        // from an idle device.
        android.settle();
    }

    @After
    public void stop() throws Exception {
        // Settles before stopping the server so no work begun by the test is still talking to it.
        android.settle();
        server.stop();
        AndroidSystem.newProcess();
    }

    /** The result the action's callback gets, with these arguments (a JSON array's elements). */
    private PluginResult call(String action, String args) throws Exception {
        // poll gives null when no result comes within ten seconds, so a missing callback shows up
        // as a NullPointerException where the caller reads the status or message.
        return app.exec("CaptivatePlugin", action, "[" + args + "]").poll(10, TimeUnit.SECONDS);
    }

    private String bootstrap(String url) throws Exception {
        // The register request only exists once the pre-bootstrap service and what follows it have
        // run, hence the settle before reading the server.
        assertEquals(PluginResult.Status.OK.ordinal(), call("bootstrap", JSONObject.quote(url)).getStatus());
        android.settle();
        return server.next("/register", 0);
    }

    @Test
    public void bootstrapRegistersTheDeviceWithTheObjectsOfItsPlugins() throws Exception {
        // Before any bootstrap the flag reads as the string "0" and the URL is the configured
        // default; after one, the flag is "1" and the stored URL is the one passed.
        assertEquals("0", call("isBootstrapped", "").getMessage());
        assertEquals("https://qa.example/p2m/v3/bootstrap", call("getBootstrapUrl", "").getStrMessage());
        JSONArray objects = new JSONObject(bootstrap(server.url("/bootstrap"))).getJSONObject("params").getJSONArray("objects");
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < objects.length(); i++) {
            ids.add(objects.getJSONObject(i).getInt("id"));
        }
        // containsAll rather than equality, so objects of further plugins don't fail the test; the
        // set is printed on failure.
        assertTrue(ids.toString(), ids.containsAll(Set.of(10, 77, 21, 22, 23, 29, 32, 33, 35)));
        assertEquals("1", call("isBootstrapped", "").getMessage());
        assertEquals(server.url("/bootstrap"), call("getBootstrapUrl", "").getStrMessage());
    }

    @Test
    public void pollRunsTheQueuedRequests() throws Exception {
        bootstrap(server.url("/bootstrap"));
        // Taken off first so the next /ops read returns the answer to the queued read rather than
        // to registration.
        server.next("/ops", 0);   // the register replies
        server.queue("{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"method\":\"read\",\"params\":{\"uri\":\"/77/0/3\"}}");
        assertEquals(PluginResult.Status.OK.ordinal(), call("poll", "").getStatus());
        // The answer only comes after services and alarms run, so await keeps running rounds for
        // up to 20 seconds; a null here fails at contains.
        String reply = android.await(() -> server.next("/ops", 0), 20);
        for (String plugin : new String[] {"Application Info", "Device Information", "Data Collector", "Campaign",
                "WiFi Rule", "Geographic Rule", "Bluetooth Rule", "Application Rule", "Airplane Mode Rule", "Rules Controller"}) {
            assertTrue(reply, reply.contains(plugin));
        }
    }

    @Test
    public void debugLogsSetAreReported() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), call("setDebugLogsEnabled", "true").getStatus());
        assertEquals("1", call("isDebugLogsEnabled", "").getMessage());
    }

    @Test
    public void anUnknownActionGetsTheErrorCallbackAndABootstrapWithoutUrlAJsonException() throws Exception {
        PluginResult result = call("reboot", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Invalid action: reboot", result.getStrMessage());
        // With an empty argument array, execute throws JSONException instead of answering through
        // the callback.
        assertThrows(JSONException.class, () -> app.exec("CaptivatePlugin", "bootstrap", "[]"));
    }

    @Test
    public void aDevelopmentServerUrlStoresTheBundledCertificateThatTheStandInServesTlsWith() throws Exception {
        call("bootstrap", "\"https://203.0.113.10/p2m/v3/bootstrap\"");
        ShadowApplication started = shadowOf(app.activity.getApplication());
        // Exactly one service start is queued, the pre-bootstrap task; taking it off here means it
        // is never run.
        assertEquals("com.dallenia.p2m.sdk.task.ACTION_PRE_BOOTSTRAP_TASK", started.getNextStartedService().getAction());
        assertNull(started.peekNextStartedService());   // the pre-bootstrap to that address is dropped: it never runs
        // The certificate stored for server id 10 must equal the raw resource byte for byte.
        byte[] bundled = app.activity.getResources().openRawResource(R.raw.server_trust).readAllBytes();
        assertArrayEquals(bundled, P2MSDK.getUniquePluginAPI(app.activity, SecurityInstanceStore.class)
                .getInstanceByServerId(10).getServerIdentity());
        server.stop();
        // A new server with a fourth flag set; the bootstrap against it must reach /register,
        // which per the test's name shows the stored certificate is accepted for its TLS.
        server = new StandInServer(0, StandInServer.PLACEHOLDER_PSK, true, true);
        assertNotNull(bootstrap(server.url("/bootstrap")));
    }
}
