package com.dallenia.p2m.plugin.campaign;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dallenia.p2m.plugin.campaign.api.ICampaignLauncher;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The campaign plugin on a device, given server requests (JsonExecutor, as a poll runs them). */
final class Campaigns {
    static final Context context = RuntimeEnvironment.getApplication();

    static void init(ICampaignLauncher launcher) {
        P2MSDK.init(context, Collections.singletonList(new PromoPlugin(launcher)), "com.example.app", "2.1");
    }

    /** The reply's result or error object. */
    static JSONObject run(String method, String uri, String data) {
        JsonRpcCodec codec = new JsonRpcCodec();
        String request = "{\"jsonrpc\":\"2.0\",\"id\":\"6\",\"method\":\"" + method + "\",\"params\":{\"uri\":\"" + uri + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}}";
        try {
            JSONObject reply = new JSONObject(codec.toJsonResponse(new JsonExecutor(context).execute(codec.parseRequest(request))));
            return reply.getJSONObject(reply.has("result") ? "result" : "error");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(String uri) {
        return run("read", uri, null).optString("data");
    }

    /** Runs Android's part until the condition holds: recorded service starts, main-looper work. */
    static void await(BooleanSupplier done) throws InterruptedException {
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 200 && !held; i++) {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(TaskBaseService.class, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            held = done.getAsBoolean();
        }
        assertTrue(held);
    }

    static Intent nextStartedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private Campaigns() {
    }
}
