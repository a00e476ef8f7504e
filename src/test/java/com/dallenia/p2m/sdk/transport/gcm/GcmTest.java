/*
 * Runs the push channel end to end under Robolectric, driving the ServerDevice fixture through its
 * static server, android and context handles; the fixture is started before each test and stopped
 * after it. The first test covers registration. A sender id written by the server at resource
 * /1002/0/4, or inside instance /1002/0, must leave a non-empty registration id in GCMRegistrar.
 * Writing the same sender again keeps that id, and a new sender gives a new one. The second test
 * pushes a JSON-RPC write request and reads the reply the device posts back on /ops.
 */
package com.dallenia.p2m.sdk.transport.gcm;

import static com.dallenia.p2m.plugin.ServerDevice.android;
import static com.dallenia.p2m.plugin.ServerDevice.context;
import static com.dallenia.p2m.plugin.ServerDevice.run;
import static com.dallenia.p2m.plugin.ServerDevice.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.dallenia.p2m.plugin.ServerDevice;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push channel, with the stand-in server on this machine; the test's AndroidSystem plays the push service. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    @Before
    public void bootstrap() throws Exception {
        ServerDevice.start();
    }

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    private static String write(String id, String uri, String data) {
        // Built by plain concatenation with no escaping, so id, uri and data must hold no quotes
        // or backslashes; data always ends up inside a JSON string, e.g. "5" gives "data":"5".
        return "{\"jsonrpc\":\"2.0\",\"id\":\"" + id + "\",\"method\":\"write\",\"params\":{\"uri\":\"" + uri + "\",\"data\":\"" + data + "\"}}";
    }

    /** The server writes the sender id (its resource, or within the instance) at a poll and gets a 204; returns the registration id the device then keeps. */
    private String writeSenderId(String uri, String data) throws Exception {
        assertEquals(204, run("write", uri, data).getInt("status"));
        android.settle();
        return GCMRegistrar.getRegistrationId(context);
    }

    @Test
    public void aSenderIdTheServerWritesRegistersTheDeviceOnceAndANewOneRegistersItAgain() throws Exception {
        String regId = writeSenderId("/1002/0/4", "\"1234567890\"");
        assertFalse(regId.isEmpty());
        // Writing the same sender id a second time must give back the same registration id, so the
        // device does not register again.
        assertEquals(regId, writeSenderId("/1002/0/4", "\"1234567890\""));
        // An instance-level write carries the sender id as resource 4 in the "e" list; the sender
        // differs from before, so a new registration id is expected.
        String again = writeSenderId("/1002/0", "{\"e\":[{\"n\":\"4\",\"sv\":\"4242\"}]}");
        assertNotEquals(regId, again);
        assertEquals("4242", GcmDataStore.forContext(context).getSenderId());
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
