package com.dallenia.p2m.sdk.transport.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The server writes the sender id; the broadcasts and service starts that follow run as Android runs them. */
    private String writeSenderId(String senderId) throws Exception {
        JsonRpcCodec codec = new JsonRpcCodec();
        String request = "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"method\":\"write\",\"params\":{\"uri\":\"/1002/0/4\",\"data\":\""
                + senderId + "\"}}";
        JSONObject reply = new JSONObject(codec.toJsonResponse(new JsonExecutor(context).execute(codec.parseRequest(request))));
        assertEquals(204, reply.getJSONObject("result").getInt("status"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        }
        return GCMRegistrar.getRegistrationId(context);
    }

    @Test
    public void aSenderIdTheServerWritesRegistersTheDeviceOnceAndANewOneRegistersItAgain() throws Exception {
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), "com.example.app", "2.1");
        String regId = writeSenderId("1234567890");
        assertFalse(regId.isEmpty());
        assertEquals(regId, writeSenderId("1234567890"));
        assertNotEquals(regId, writeSenderId("987654321"));
    }
}
