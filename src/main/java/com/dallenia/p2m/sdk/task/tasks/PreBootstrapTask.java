/*
 * Prepares a bootstrap request for one server. start launches TaskBaseService with this task's
 * action and the server id. execute encodes a BootstrapRequest from the next sequence number and
 * the client id, then looks up that server's URL in SecurityInstanceStore, and getNextTask hands
 * both to SendTask. execute stores url and requestBody in fields, so getNextTask only has valid
 * data after a successful execute.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.MalformedJsonException;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstanceStore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.transport.TransportInfo;
import com.dallenia.p2m.sdk.transport.json.BootstrapRequest;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;
import com.dallenia.p2m.util.Logger;

/**
 * @see TaskBaseService
 * @see SendTask
 */
public class PreBootstrapTask extends TaskBase {
    private static final String TAG = "P2M_PreBootstrapTask";
    static final String ACTION_PRE_BOOTSTRAP_TASK = "com.dallenia.p2m.sdk.task.ACTION_PRE_BOOTSTRAP_TASK";
    static final String EXTRA_SERVER_ID = "com.dallenia.p2m.sdk.task.EXTRA_SERVER_ID";

    public static void start(Context context, int serverId) {
        Intent intent = new Intent(context, TaskBaseService.class);
        intent.setAction(ACTION_PRE_BOOTSTRAP_TASK);
        intent.putExtra(EXTRA_SERVER_ID, serverId);
        context.startService(intent);
    }

    private Intent intent;
    private int serverId;
    private String url;
    private String requestBody;

    public PreBootstrapTask() {
    }

    /**
     * Rejects null at construction; the no-arg constructor leaves intent null, which execute
     * reports as ERROR.
     */
    public PreBootstrapTask(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("PreBootstrapTask constructor needs a non-null Intent parameter.");
        }
        this.intent = intent;
    }

    @Override
    public TaskResult execute() {
        if (intent == null) {
            Logger.e(TAG, "PreBootstrapTask: intent member field is null");
            return TaskResult.ERROR;
        }
        // The assert only checks when assertions are enabled; otherwise a missing extra gives
        // server id 0.
        assert(intent.hasExtra(EXTRA_SERVER_ID));
        serverId = intent.getIntExtra(EXTRA_SERVER_ID, 0);

        BootstrapRequest bootstrapRequest = new BootstrapRequest(TransportInfo.nextSequence(),
                TransportInfo.getClientId(context));
        try {
            requestBody = new JsonRpcCodec().toJsonBootstrap(bootstrapRequest);
        } catch (MalformedJsonException e) {
            Logger.e(TAG, e);
            return TaskResult.ERROR;
        }

        url = P2MCore.getInstance(context)
                .getUniquePluginAPI(SecurityInstanceStore.class)
                .getInstanceByServerId(serverId)
                .getServerUrl();
        return TaskResult.SUCCESS;
    }

    @Override
    public TaskBase getNextTask(TaskResult result) {
        if (result == TaskResult.SUCCESS) {
            Bundle bundle = new Bundle();
            bundle.putString("SendTaskTaskAction", "com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK");

            // The send carries Integer.MAX_VALUE and the server id, and its bundle names the
            // post-bootstrap action; the server id is also put on the send intent under this
            // class's extra key.
            Intent intent = SendTask.createIntent(url, requestBody, bundle, Integer.MAX_VALUE, serverId);
            intent.putExtra(EXTRA_SERVER_ID, serverId);

            return TaskFactory.createTask(context, intent);
        }
        return null;
    }
}
