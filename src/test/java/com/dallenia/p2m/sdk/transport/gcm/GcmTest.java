package com.dallenia.p2m.sdk.transport.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.alvario.cpottawa.AndroidSystem;
import com.alvario.cpottawa.server.StandInServer;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push channel, with the stand-in server on this machine; the test's AndroidSystem plays the push service. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem android = new AndroidSystem();
    private StandInServer server;

    @Before
    public void bootstrap() throws Exception {
        AndroidSystem.newProcess();
        server = new StandInServer(0, StandInServer.PLACEHOLDER_PSK, true);
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), "com.example.app", "1.0");
        P2MSDK.bootstrap(context, server.url("/bootstrap"));
        android.settle();
        server.next("/ops", 0);   // the register replies
    }

    @After
    public void stop() throws Exception {
        android.settle();
        server.stop();
        AndroidSystem.newProcess();
    }

    private static String write(String id, String uri, String data) {
        return "{\"jsonrpc\":\"2.0\",\"id\":\"" + id + "\",\"method\":\"write\",\"params\":{\"uri\":\"" + uri + "\",\"data\":\"" + data + "\"}}";
    }

    /** The server writes the sender id at a poll and gets a 204; returns the registration id the device then keeps. */
    private String writeSenderId(String senderId) throws Exception {
        server.queue(write("1", "/1002/0/4", senderId));
        P2MSDK.retry(context);
        JSONObject reply = new JSONObject(android.await(() -> server.next("/ops", 0), 20));
        assertEquals(204, reply.getJSONObject("result").getInt("status"));
        android.settle();
        return GCMRegistrar.getRegistrationId(context);
    }

    @Test
    public void aSenderIdTheServerWritesRegistersTheDeviceOnceAndANewOneRegistersItAgain() throws Exception {
        String regId = writeSenderId("1234567890");
        assertFalse(regId.isEmpty());
        assertEquals(regId, writeSenderId("1234567890"));
        assertNotEquals(regId, writeSenderId("987654321"));
    }

    @Test
    public void aPushedRequestIsExecutedAndItsReplyPostedToTheOperationsUrl() throws Exception {
        server.push(write("p1", "/1002/0/11", "5"));
        android.deliverPushes(server);
        JSONObject reply = new JSONObject(android.await(() -> server.next("/ops", 0), 20));
        assertEquals("p1", reply.getString("id"));
        assertEquals(204, reply.getJSONObject("result").getInt("status"));
    }
}
