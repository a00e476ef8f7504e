/*
 * Checks how SendTask reacts to a server it cannot reach and how NetworkUtil reads reply bodies.
 * The send test gets a free port by opening and closing a ServerSocket, so connecting to it fails.
 * The stream tests feed readStreamToString and readAllBytes from in-memory streams.
 */
package com.dallenia.p2m.sdk.task.tasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.core.TaskRetryBase;

import com.dallenia.p2m.sdk.util.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendTaskTest {

    @Test
    public void aSendThatCannotConnectWaitsForItsRetryOrGivesUpWithNoRetriesLeft() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), "com.example.app", "2.1");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/operations";

        // On the first failed connect this send answers RETRY with a wait of 1800 seconds; running
        // the same object again gives SKIP.
        TaskRetryBase send = (TaskRetryBase) TaskFactory.createTask(context, SendTask.createIntent(url, "[]", null, 10));
        assertEquals(TaskResult.RETRY, send.execute());
        assertEquals(1800, send.getSecondsUntilRetry());
        assertEquals(TaskResult.SKIP, send.execute());

        // a notification's send (no retries)
        assertEquals(TaskResult.ERROR, TaskFactory.createTask(context, SendTask.createIntent(url, "[]", null, 0, 10)).execute());
    }

    @Test
    public void aCharacterThatSpansTwoReadsOfAReplyStaysWhole() throws Exception {
        // 1023 ASCII bytes followed by the two-byte UTF-8 é put the character across the 1024-byte
        // mark, so with reads of that size decoding each read on its own would split it.
        String reply = new String(new char[1023]).replace('\0', 'a') + "\u00e9";
        assertEquals(reply, NetworkUtil.readStreamToString(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8))));
    }

    @Test(expected = IOException.class)
    public void aReplyCutOffByAReadErrorIsAnErrorNotAShorterReply() throws Exception {
        // Sixteen bytes arrive before the second stream throws; readAllBytes must pass the
        // IOException on instead of returning those sixteen bytes as a whole body.
        NetworkUtil.readAllBytes(new SequenceInputStream(new ByteArrayInputStream(new byte[16]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }));
    }
}
