/*
 * Runs the device's exchanges with a StandInServer on a local port: bootstrap, register, polls,
 * posts of request replies, notifications and bootstrapping again. Before each test a new process
 * state is set up, the server starts, init runs and bootstrap is called, then settle lets the
 * scheduled work run. After each test another settle, a server stop and a process reset leave
 * nothing for the next test. The server keeps what the device posts per path, which next reads
 * back, and queue sets bodies for the device's coming requests, while await repeats a check for up
 * to the given seconds. Tests start work through P2MSDK.retry or by building a task with
 * TaskFactory and running it themselves.
 */
package com.dallenia.p2m.sdk.transport;

import static com.dallenia.p2m.plugin.ServerDevice.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.alvario.cpottawa.AndroidSystem;
import com.alvario.cpottawa.server.StandInServer;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.config.PollConfig;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstanceStore;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.core.TaskRetryBase;
import com.dallenia.p2m.sdk.task.tasks.PollTask;
import com.dallenia.p2m.sdk.task.tasks.PostBootstrapTask;
import com.dallenia.p2m.sdk.task.tasks.TaskFactory;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's side of every exchange with the server, run against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * settle is called so queued work finishes before asserts or teardown.
     */
    private final AndroidSystem android = new AndroidSystem();
    /**
     * Not final because some tests replace it with a server without security or on the same port.
     */
    private StandInServer server;

    @Before
    public void bootstrap() throws Exception {
        AndroidSystem.newProcess();
        // The final true turns security on; one test rebuilds the server with false to talk in
        // plain text.
        server = new StandInServer(0, StandInServer.PLACEHOLDER_PSK, true);
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList());
        // The fresh process state means the device starts unbootstrapped.
        assertFalse(P2MSDK.isBootstrapped(context));
        P2MSDK.bootstrap(context, server.url("/bootstrap"));
        android.settle();
    }

    @After
    public void stop() throws Exception {
        android.settle();
        server.stop();
        AndroidSystem.newProcess();
    }

    private static String request(String id, String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":\"" + id + "\",\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    private String next(String path) throws Exception {
        // Waits up to 20 seconds for a body at the path, since replies come from tasks the device
        // runs on its own.
        return android.await(() -> server.next(path, 0), 20);
    }

    /** Has the server observe the uri under the token, once the register replies are in; the observe's reply. */
    private String observe(String uri, String token) throws Exception {
        // Drops the register step's /ops post first, so the next /ops read is the observe's reply.
        server.next("/ops", 0);
        server.queue(request("1", "observe", "{\"uri\":\"" + uri + "\",\"token\":\"" + token + "\"}"));
        // retry makes the device poll now, so the queued observe is fetched without waiting for
        // the poll timeout.
        P2MSDK.retry(context);
        return next("/ops");
    }

    @Test
    public void bootstrapsRegistersAndPolls() throws Exception {
        // Each step leaves one record: the bootstrap request, the register params, an empty reply
        // list on /ops and an empty poll body.
        assertEquals("bootstrap", new JSONObject(server.next("/bootstrap", 0)).getString("method"));
        JSONObject register = new JSONObject(server.next("/register", 0)).getJSONObject("params");
        assertNotEquals(Build.UNKNOWN, register.getString("clientId"));   // no serial here: a client id of its own
        // After bootstrap, the security object lists instances 0 and 1.
        assertEquals("[{\"id\":0,\"name\":\"Security\",\"instances\":[0,1]},{\"id\":1002,\"name\":\"Configuration\",\"instances\":[0]}]",
                register.getJSONArray("objects").toString());
        assertEquals("[]", server.next("/ops", 0));
        assertEquals("", server.next("/poll", 0));
        assertTrue(P2MSDK.isBootstrapped(context));
    }

    @Test
    public void aServerInstanceWithoutAServerIdDoesNotCrashTheBootstrap() throws Exception {
        // The bootstrap reply's create carries only resource 0 and no server id entry; the task
        // must still end in SUCCESS.
        String reply = "{\"jsonrpc\":\"2.0\",\"id\":\"b\",\"result\":{\"status\":\"P2M_205_CONTENT\",\"commands\":["
                + request("b1", "create", "{\"uri\":\"/0\",\"data\":{\"e\":[{\"n\":\"0\",\"sv\":\"" + server.url("/register") + "\"}]}}") + "]}}";
        assertEquals(TaskResult.SUCCESS, TaskFactory.createTask(context, PostBootstrapTask.createResponseIntent(reply)).execute());
    }

    @Test
    public void pollRunsTheQueuedRequestsAndPostsTheirReplies() throws Exception {
        server.next("/ops", 0);
        // The first queued body is one request and the second a JSON array, so two polls are
        // served and the second's replies come back as one array in request order.
        server.queue(request("1", "read", "{\"uri\":\"/1002/0\"}"), "[" + String.join(",",
                request("2", "read", "{\"uri\":\"/0/1\"}"),
                request("3", "write", "{\"uri\":\"/1002/0/11\",\"data\":\"5\"}"),
                request("4", "exec", "{\"uri\":\"/1002/0/1\",\"data\":\"x\"}"),
                request("5", "create", "{\"uri\":\"/0/7\",\"data\":{\"e\":[{\"n\":\"0\",\"sv\":\"http://127.0.0.1:1/\"},{\"n\":\"10\",\"v\":\"7\"}]}}"),
                request("6", "delete", "{\"uri\":\"/0/7\"}"),
                request("7", "discover", "{\"uri\":\"/1002\"}"),
                request("8", "atomic", "{\"data\":[{\"method\":\"write\",\"uri\":\"/1002/0/11\",\"data\":\"7\"}]}"),
                request("9", "write", "{\"uri\":\"/1002/0/11\"}"),
                request("10", "read", "{\"uri\":\"/4321/0\"}")) + "]");
        P2MSDK.retry(context);

        JSONObject read = new JSONObject(next("/ops")).getJSONObject("result");
        assertEquals(205, read.getInt("status"));
        // Resource 2 of the server's security instance holds the poll address; the replace undoes
        // the escaped slashes JSONObject.toString writes.
        assertEquals("{\"n\":\"2\",\"sv\":\"" + server.url("/poll") + "\"}", read.getJSONObject("data").getJSONArray("e").getJSONObject(2).toString().replace("\\/", "/"));
        JSONArray replies = new JSONArray(next("/ops"));
        // One status per request 2 to 10: read 205, write 204, exec refused 405, create 201,
        // delete 202, discover 205, atomic 204, the write without data 500 and the unknown object
        // 404.
        int[] expected = {205, 204, 405, 201, 202, 205, 204, 500, 404};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(replies.getJSONObject(i).toString(), expected[i], status(replies.getJSONObject(i)));
        }
        // Index 5 is the discover, which lists only instance 0.
        assertEquals("[0]", replies.getJSONObject(5).getJSONObject("result").getJSONArray("instances").toString());
        // The write of 5 and then the atomic write of 7 leave resource 11 at 7 minutes, which
        // PollConfig reports as 7 times 60, 420 seconds.
        assertEquals(420, new PollConfig(context).getPollTimeout());

        // A new process followed by init reloads from storage, so this shows the delete of /0/7
        // was stored, not only held in memory.
        AndroidSystem.newProcess();
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList());
        assertEquals(SecurityInstanceStore.NOT_FOUND,   // /0/7 stays deleted
                P2MCore.getInstance(context).getUniquePluginAPI(SecurityInstanceStore.class).findInstanceIdByServerId(7));
    }

    @Test
    public void aPollThatFailsBeforeConnectingRunsNoRepliesAgain() throws Exception {
        server.next("/ops", 0);
        // Built and run by hand through doWork, so its result and next task can be checked without
        // the scheduler.
        TaskRetryBase poll = (TaskRetryBase) TaskFactory.createTask(context, PollTask.createPollIntent(server.url("/poll"), 60));
        server.queue(request("1", "read", "{\"uri\":\"/1002/0/11\"}"));
        // After a poll that reached the server, RETRY comes with a next task to schedule.
        assertEquals(TaskResult.RETRY, poll.doWork());
        assertNotNull(poll.getNextTask(TaskResult.RETRY));

        // the server's security instance is gone, so the next poll fails before it connects
        P2MCore.getInstance(context).getUniquePluginAPI(SecurityInstanceStore.class).deleteNonBootstrapInstances();
        // This poll fails before connecting and also gives RETRY, but with no next task, so the
        // queued request is not run again.
        assertEquals(TaskResult.RETRY, poll.doWork());
        assertNull(poll.getNextTask(TaskResult.RETRY));
    }

    @Test
    public void anObservedResourceThatChangesIsNotified() throws Exception {
        server.next("/ops", 0);
        server.queue(request("1", "observe", "{\"uri\":\"/1002/0/11\",\"token\":\"t1\"}"),
                request("2", "writeAttributes", "{\"uri\":\"/1002/0/11\",\"min\":5}"));
        P2MSDK.retry(context);
        // The observe's reply carries the current value 24; the writeAttributes reply is read and
        // dropped.
        assertEquals("24", new JSONObject(next("/ops")).getJSONObject("result").getString("data"));
        next("/ops");

        // 600 seconds makes the notified value 10, the time in minutes.
        new PollConfig(context).setPollTimeout(600);
        P2MCore.getInstance(context).asyncResourceChange(1002, 0, 11);
        assertNull(android.await(() -> server.next("/notify", 0), 2));   // pmin 5 s
        // After the two quiet seconds, the 20-second wait catches the notification once pmin lets
        // it go.
        JSONObject notify = new JSONObject(next("/notify")).getJSONObject("params");
        assertEquals("t1", notify.getString("token"));
        assertEquals("10", notify.getString("data"));
    }

    @Test
    public void anObservedInstanceIsNotifiedWithItsTimeInSeconds() throws Exception {
        // Observing the whole instance makes the notified data an entry list with a base time bt,
        // which must be within 60 of the clock in seconds.
        observe("/1002/0", "t2");
        P2MCore.getInstance(context).asyncResourceChange(1002, 0, 11);
        JSONObject notified = new JSONObject(next("/notify")).getJSONObject("params").getJSONObject("data");
        assertEquals(System.currentTimeMillis() / 1000, notified.getLong("bt"), 60);
    }

    @Test
    public void theNotificationAlarmSendsWhatPmaxHoldsDue() throws Exception {
        server.next("/ops", 0);
        // With pmax 1 on the resource the alarm can send the value without any change being
        // reported.
        server.queue(request("1", "observe", "{\"uri\":\"/1002/0/11\",\"token\":\"t1\"}"),
                request("2", "writeAttributes", "{\"uri\":\"/1002/0/11\",\"max\":1}"),
                request("3", "writeAttributes", "{\"uri\":\"/1002/0\",\"max\":600}"));   // the resource's own pmax stays
        P2MSDK.retry(context);
        next("/ops");
        assertEquals(204, status(new JSONObject(next("/ops"))));
        assertEquals(204, status(new JSONObject(next("/ops"))));
        // Nothing may arrive in the first 8 seconds; the notification after that carries the
        // unchanged value 24.
        assertNull(android.await(() -> server.next("/notify", 0), 8));
        JSONObject notify = new JSONObject(next("/notify")).getJSONObject("params");
        assertEquals("24", notify.getString("data"));
    }

    @Test
    public void aServerThatSetsNoSecurityIsTalkedToInPlainText() throws Exception {
        // The secured server is stopped and replaced by one with security off, and bootstrap is
        // pointed at the new one.
        server.stop();
        server = new StandInServer(0, StandInServer.PLACEHOLDER_PSK, false);
        P2MSDK.bootstrap(context, server.url("/bootstrap"));
        assertEquals("register", new JSONObject(next("/register")).getString("method"));
        assertEquals("[]", next("/ops"));
    }

    @Test
    public void retryForcesAPollBeforeItsTime() throws Exception {
        // Drops the poll record left by setup, so the record next finds is one the retry caused.
        server.next("/poll", 0);
        P2MSDK.retry(context);
        assertNotNull(next("/poll"));
    }

    @Test
    public void aChangedAppVersionReBootstraps() throws Exception {
        // Drops the setup's bootstrap record; init without app id or version sends no new
        // bootstrap, while version 1.1 starts bootstrap and register again.
        server.next("/bootstrap", 0);
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList());
        android.settle();
        assertNull(server.next("/bootstrap", 0));
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), context.getPackageName(), "1.1");
        assertNotNull(next("/bootstrap"));
        assertNotNull(next("/register"));
    }

    @Test
    public void anUnauthorizedAnswerReBootstraps() throws Exception {
        server.next("/bootstrap", 0);
        server.queue("401");   // to a poll
        // A 401 to the poll makes the device bootstrap again; settle lets that finish before the
        // second case.
        P2MSDK.retry(context);
        assertNotNull(next("/bootstrap"));
        android.settle();
        server.queue(request("1", "read", "{\"uri\":\"/1002/0/11\"}"), "401");   // to the post of the read's reply
        // This time the poll gets the read, and the 401 answers the post of its reply, which also
        // leads to a bootstrap.
        P2MSDK.retry(context);
        assertNotNull(next("/bootstrap"));
    }

    @Test
    public void restoredConnectivityResumesSending() throws Exception {
        observe("/1002/0/11", "t1");
        // Robolectric's shadow lets the test drop the active network and later put the saved one
        // back.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The greedy pattern strips everything up to the last colon, leaving the port, so the new
        // server can listen where the device's stored addresses point.
        int port = Integer.parseInt(server.url("").replaceAll(".*:", ""));
        server.stop();
        new PollConfig(context).setPollTimeout(600);
        P2MCore.getInstance(context).asyncResourceChange(1002, 0, 11);
        android.await(() -> null, 6);   // the notification is due and fails: no network

        // The new server takes the same port with security on, and the network comes back before
        // the broadcast.
        server = new StandInServer(port, StandInServer.PLACEHOLDER_PSK, true);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Intent restored = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Checks that a ConnectivityChangeReceiver is registered for the connectivity action, then
        // sends that broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(restored).stream()
                .anyMatch(receiver -> receiver instanceof ConnectivityChangeReceiver));
        context.sendBroadcast(restored);
        // sending resumes once the server's 30 s hold-back after a failed notification is over
        assertEquals("10", new JSONObject(android.await(() -> server.next("/notify", 0), 40)).getJSONObject("params").getString("data"));
    }
}
