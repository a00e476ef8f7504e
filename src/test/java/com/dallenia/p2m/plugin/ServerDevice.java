package com.dallenia.p2m.plugin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.alvario.cpottawa.AndroidSystem;
import com.alvario.cpottawa.server.StandInServer;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A device with the given plugins, bootstrapped against the stand-in server, which sends it the requests. */
public final class ServerDevice {
    public static Context context;
    public static AndroidSystem android;
    public static StandInServer server;

    public static void start(AbstractPlugin... plugins) throws Exception {
        AndroidSystem.newProcess();
        context = RuntimeEnvironment.getApplication();
        android = new AndroidSystem();
        server = new StandInServer(0, StandInServer.PLACEHOLDER_PSK, true);
        P2MSDK.init(context, Arrays.asList(plugins));
        P2MSDK.bootstrap(context, server.url("/bootstrap"));
        android.settle();
        server.next("/ops", 0);   // the register replies
    }

    /** Lets the device finish, stops the server, and drops the process's statics for the next test. */
    public static void stop() throws Exception {
        android.settle();
        server.stop();
        AndroidSystem.newProcess();
    }

    /** Runs the request at the device's next poll; the reply's result or error. */
    public static JSONObject run(String method, String uri, String data) throws Exception {
        server.queue("{\"jsonrpc\":\"2.0\",\"id\":\"6\",\"method\":\"" + method + "\",\"params\":{\"uri\":\"" + uri + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}}");
        P2MSDK.retry(context);
        JSONObject reply = new JSONObject(await(() -> server.next("/ops", 0)));
        return reply.getJSONObject(reply.has("result") ? "result" : "error");
    }

    /** Runs the requests ("method uri params...", params as JSON members) at the device's next poll; its replies. */
    public static JSONArray batch(String... requests) throws Exception {
        StringBuilder batch = new StringBuilder();
        for (int i = 0; i < requests.length; i++) {
            String[] request = requests[i].split(" ", 3);
            batch.append(i == 0 ? "[" : ",").append("{\"jsonrpc\":\"2.0\",\"id\":\"").append(i).append("\",\"method\":\"")
                    .append(request[0]).append("\",\"params\":{\"uri\":\"").append(request[1]).append('"')
                    .append(request.length > 2 ? "," + request[2] : "").append("}}");
        }
        server.queue(batch.append(']').toString());
        P2MSDK.retry(context);
        return new JSONArray(await(() -> server.next("/ops", 0)));
    }

    /** A reply's status, or its error's code. */
    public static int status(JSONObject reply) throws Exception {
        return reply.has("result") ? reply.getJSONObject("result").getInt("status") : reply.getJSONObject("error").getInt("code");
    }

    /** The statuses of the replies to the requests, as "201 204". */
    public static String statuses(String... requests) throws Exception {
        JSONArray replies = batch(requests);
        StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < replies.length(); i++) {
            statuses.append(i == 0 ? "" : " ").append(status(replies.getJSONObject(i)));
        }
        return statuses.toString();
    }

    public static String read(String uri) throws Exception {
        return run("read", uri, null).optString("data");
    }

    /** Does Android's part until the answer is there. */
    public static <T> T await(Callable<T> what) throws Exception {
        T answer = android.await(what, 20);
        assertNotNull(answer);
        return answer;
    }

    public static Intent nextStartedActivity() throws Exception {
        return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private ServerDevice() {
    }
}
