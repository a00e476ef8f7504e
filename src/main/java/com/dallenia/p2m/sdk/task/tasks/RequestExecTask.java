/*
 * Executes a JSON-RPC request string from its intent and sends the reply back. execute asks the
 * codec whether the text is a JSON array, runs a batch through JsonExecutor.executeAll or a single
 * request through execute, and encodes the outcome into responseJson. getNextTask then wraps
 * responseJson in a SendTask aimed at the operations URL from ConfigStorage, so execute must run
 * first.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.configuration.ConfigStorage;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;
import com.dallenia.p2m.sdk.transport.json.MalformedJsonException;
import com.dallenia.p2m.util.Logger;

public final class RequestExecTask extends TaskBase {
    private static final String TAG = "P2M_RequestExecTask";

    public static final String ACTION = "RequestExecTaskAction";

    public static final String EXTRA_JSON = "EXTRA_JSON";

    private Intent intent = null;
    /**
     * Set only on a successful parse and execution; getNextTask decides on this field rather than
     * on the result it is given.
     */
    private String responseJson = null;

    /**
     * Basic information to create new {@link RequestExecTask}.
     * 
     * @param requestJson
     *            JSON-RPC request in {@link String}
     * @return Intent with needed data to create new {@link RequestExecTask}.
     */
    public static Intent createIntent(String requestJson) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_JSON, requestJson);
        return intent;
    }

    /**
     * Constructor for Task - Create new instance.
     */
    public RequestExecTask() {
    }

    /**
     * Constructor for Task - Create new instance.
     * 
     * @param intent
     *            Intent with needed data to do task.
     */
    public RequestExecTask(Intent intent) {
        this.intent = intent;
    }

    @Override
    public TaskResult execute() {
        TaskResult result = TaskResult.ERROR;

        if (intent == null) {
            Logger.d(TAG, "mIntent is null");
        } else {
            String requestJsonRpc = intent.getStringExtra(EXTRA_JSON);
            // Null or empty input returns ERROR without touching responseJson, so no reply is
            // sent.
            if (TextUtils.isEmpty(requestJsonRpc))
                return TaskResult.ERROR;

            JsonRpcCodec codec = new JsonRpcCodec();

            JsonExecutor jsonExecutor = new JsonExecutor(context);
            try {
                // An array yields a list of responses via toJsonList; a single request yields one
                // response via toJsonResponse.
                if (codec.isJsonArray(requestJsonRpc)) {
                    // batch request
                    responseJson = codec.toJsonList(jsonExecutor.executeAll(codec.parseBatchRequest(requestJsonRpc)));
                } else {
                    responseJson = codec.toJsonResponse(jsonExecutor.execute(codec.parseRequest(requestJsonRpc)));
                }

                result = TaskResult.SUCCESS;
            } catch (MalformedJsonException e) {
                Logger.e(TAG, "Could not parse JSON-RPC request: " + requestJsonRpc);
                Logger.e(TAG, e);
                result = TaskResult.ERROR;
            }
        }
        return result;
    }

    @Override
    public TaskBase getNextTask(TaskResult result) {
        Intent intent;
        if (!TextUtils.isEmpty(responseJson)) {
            Bundle bundle = new Bundle();
            // The bundle names this task's own action; the 0 passed with it is the same value
            // PostRegisterTask uses for its result send.
            bundle.putString("SendTaskTaskAction", ACTION);
            intent = SendTask.createIntent(getPluginUrl(), responseJson, bundle, 0);
            return TaskFactory.createTask(context, intent);
        }
        return null;
    }

    private String getPluginUrl() {
        ConfigStorage storage = P2MCore.getInstance(context).getUniquePluginAPI(ConfigStorage.class);
        return storage.getOperationsUrl();
    }
}
