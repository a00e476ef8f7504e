/*
 * Drives JsonExecutor with JSON-RPC requests the way the poll path does: JsonRpcCodec parses a
 * request string, the executor runs it against the core set up by P2MSDK.init, and the codec
 * encodes the reply, which the tests read back as JSON. Every call goes through run, so each test
 * sees the same per-process core and whatever earlier calls changed, such as a written resource or
 * a set observation. The cases cover read, write, discover, observe with its notification, create
 * and delete of security instances, atomic batches, name checks on writes and the error shape for
 * an unknown object.
 */
package com.dallenia.p2m.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server requests run the way RequestExecTask runs a poll body: parse, execute, encode the reply. */
@RunWith(RobolectricTestRunner.class)
public class JsonExecutorTest {

    /**
     * init runs again on each call; the id 7 is sent in and must come back on every reply, result
     * or error alike.
     */
    private static JSONObject run(String method, String params) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), "com.example.app", "2.1");
        JsonRpcCodec codec = new JsonRpcCodec();
        // params is spliced in as raw text, so callers pass a JSON object or literal exactly as it
        // should appear.
        String request = "{\"jsonrpc\":\"2.0\",\"id\":\"7\",\"method\":\"" + method + "\",\"params\":" + params + "}";
        JSONObject reply = new JSONObject(codec.toJsonResponse(new JsonExecutor(context).execute(codec.parseRequest(request))));
        assertEquals("7", reply.getString("id"));
        return reply;
    }

    @Test
    public void readsWritesAndDiscoversTheConfigurationObject() throws Exception {
        // A read of a whole instance answers 205 with its resources under data.e, each entry
        // giving the resource id in n and its value in v.
        JSONObject read = run("read", "{\"uri\":\"/1002/0\"}").getJSONObject("result");
        assertEquals(205, read.getInt("status"));
        JSONArray items = read.getJSONObject("data").getJSONArray("e");
        String timeout = null;
        // The loop keeps the value of the entry named 11; if none matches, timeout stays null and
        // the assert fails.
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("n").equals("11")) {
                timeout = items.getJSONObject(i).getString("v");
            }
        }
        assertEquals("24", timeout);   // PollConfig's default 1440 s, in minutes

        // A single-resource write carries its value as plain text and answers 204, and the read
        // that follows returns the value as a bare string, not an entry list.
        assertEquals(204, run("write", "{\"uri\":\"/1002/0/11\",\"data\":\"5\"}").getJSONObject("result").getInt("status"));
        JSONObject readBack = run("read", "{\"uri\":\"/1002/0/11\"}").getJSONObject("result");
        assertEquals(205, readBack.getInt("status"));
        assertEquals("5", readBack.getString("data"));

        JSONObject discover = run("discover", "{\"uri\":\"/1002\"}").getJSONObject("result");
        // Discover on the object lists its resources, seven here, and the instances present, only
        // instance 0.
        assertEquals(7, discover.getJSONArray("resources").length());
        assertEquals("[0]", discover.getJSONArray("instances").toString());
    }

    @Test
    public void anObservedObjectChangedByItsPluginIsSentAsANotification() throws Exception {
        // pmin 0: no wait between the change and its notification
        assertEquals(204, run("writeAttributes", "{\"uri\":\"/1002\",\"min\":0}").getJSONObject("result").getInt("status"));
        // The observe is set under token tok1 and answers 205; a change the plugin then reports
        // through asyncResourceChange starts a service whose intent carries that token.
        JSONObject observe = run("observe", "{\"uri\":\"/1002\",\"token\":\"tok1\"}").getJSONObject("result");
        assertEquals(205, observe.getInt("status"));

        P2MCore core = P2MCore.getInstance(RuntimeEnvironment.getApplication());
        core.asyncResourceChange(1002, 0, 11);
        // Robolectric records started services instead of running them, so the notification shows
        // up as the next started-service intent.
        Intent notify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("NotifyTaskAction", notify.getAction());
        assertEquals("tok1", notify.getStringExtra("TOKEN"));

        // the server took it (what PostNotifyTask reports): the next change goes out
        core.getStore().onNotifyResult(0, "tok1", P2MError.P2M_NO_ERROR);
        core.asyncResourceChange(1002, 0, 10);
        assertEquals("tok1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("TOKEN"));
        core.getStore().onNotifyResult(0, "tok1", P2MError.P2M_NO_ERROR);   // the core is one per process: leave it idle
    }

    @Test
    public void aServerCreatesAndDeletesASecurityInstance() throws Exception {
        // The entries use SenML-style sv, bv and v for string, boolean and numeric values.
        String instance = "{\"e\":[{\"n\":\"0\",\"sv\":\"http://127.0.0.1/register\"},{\"n\":\"1\",\"bv\":\"false\"},"
                + "{\"n\":\"2\",\"v\":\"3\"},{\"n\":\"10\",\"v\":\"0\"}]}";
        JSONObject created = run("create", "{\"uri\":\"/0\",\"data\":" + instance + "}").getJSONObject("result");
        assertEquals(201, created.getInt("status"));
        // The created instance gets id 1 beside the existing instance 0, the reply is 201 with the
        // new path, and having it makes isBootstrapped true.
        assertEquals("/0/1", created.getString("data"));
        assertTrue(P2MSDK.isBootstrapped(RuntimeEnvironment.getApplication()));

        // Creating at /0/1 while that instance exists is refused with code 400 instead of
        // replacing it; deleting it answers 202 and isBootstrapped falls back to false.
        assertEquals(400, run("create", "{\"uri\":\"/0/1\",\"data\":" + instance + "}").getJSONObject("error").getInt("code"));
        assertEquals(202, run("delete", "{\"uri\":\"/0/1\"}").getJSONObject("result").getInt("status"));
        assertFalse(P2MSDK.isBootstrapped(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aFailedAtomicBatchUndoesItsWritesInReverse() throws Exception {
        // The value is read before the batch so the check does not depend on what earlier tests
        // wrote to resource 11 in the shared core.
        String before = run("read", "{\"uri\":\"/1002/0/11\"}").getJSONObject("result").getString("data");
        // the create fails: instance 0 is there
        String batch = "[{\"method\":\"write\",\"uri\":\"/1002/0/11\",\"data\":\"5\"},"
                + "{\"method\":\"write\",\"uri\":\"/1002/0/11\",\"data\":\"7\"},"
                + "{\"method\":\"create\",\"uri\":\"/1002/0\",\"data\":{\"e\":[{\"n\":\"11\",\"v\":\"9\"}]}}]";
        // The two writes succeed before the create fails, so the reply is an error and both writes
        // must be undone, leaving the value read before.
        assertTrue(run("atomic", "{\"data\":" + batch + "}").has("error"));
        assertEquals(before, run("read", "{\"uri\":\"/1002/0/11\"}").getJSONObject("result").getString("data"));
    }

    @Test
    public void aWriteWhoseNamesDoNotFitItsUriIsAnsweredWithAnError() throws Exception {
        // a name outside the instance, an empty name, and an index on a single resource
        for (String name : new String[] {"011", "", "11/1"}) {
            // The name is the assert's message, so a failure shows which case was accepted.
            assertTrue(name, run("write", "{\"uri\":\"/1002/0\",\"data\":{\"e\":[{\"n\":\"" + name + "\",\"v\":\"5\"}]}}").has("error"));
        }
    }

    @Test
    public void aReadOfAnUnknownObjectIsAnswered404() throws Exception {
        // An unknown object yields an error object, not a result, with code 404, the fixed message
        // and the request's uri.
        JSONObject error = run("read", "{\"uri\":\"/4321/0\"}").getJSONObject("error");
        assertEquals(404, error.getInt("code"));
        assertEquals("Error by P2M Server", error.getString("message"));
        assertEquals("/4321/0", error.getString("uri"));
    }
}
