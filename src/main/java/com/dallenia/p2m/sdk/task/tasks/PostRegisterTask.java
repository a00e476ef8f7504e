/*
 * Handles the server's answer to a registration request. execute checks the success flag and
 * response in its intent, parses the response with JsonRpcCodec, runs the contained items through
 * JsonExecutor, keeps their encoded results in resultJson, and then tells P2MCore that
 * registration is handled. Once an intent is present, that same intent is rebroadcast inside the
 * app as a registration callback, whatever the outcome. On success, getNextTask either sends
 * resultJson to the operations URL or starts polling directly, so execute must run before
 * getNextTask.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.sdk.config.PollConfig;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.configuration.ConfigStorage;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;
import com.dallenia.p2m.sdk.transport.json.SyncResponse;
import com.dallenia.p2m.util.Logger;

public final class PostRegisterTask extends TaskBase {
    private static final String TAG = "P2M_PostRegisterTask";

    public static final String ACTION = "PostRegisterTaskAction";

    public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    public static final String EXTRA_REGISTERED_SUCCESSFULLY = "EXTRA_REGISTERED_SUCCESSFULLY";
    public static final String ACTION_REGISTRATION_SUCCESS_CALLBACK =
            "ACTION_REGISTRATION_SUCCESS_CALLBACK";

    static final String EXTRA_POST_URL = "EXTRA_POST_URL";

    private Intent intent;
    /**
     * Stays null unless execute reaches the executeAll step; getNextTask reads it to choose
     * between sending results and polling.
     */
    private String resultJson = null;

    /**
     * Basic information to create new {@link PostRegisterTask}.
     * 
     * @param response
     *            response from server received from Register Request (should be in JSON format).
     * @return Intent with needed data to create new {@link PostRegisterTask}.
     */
    public static Intent createIntent(String response) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_RESPONSE, response);
        return intent;
    }

    /**
     * Constructor for Task - Create new instance.
     */
    public PostRegisterTask() {
    }

    /**
     * Constructor for Task - Create new instance.
     * 
     * @param intent
     *            Intent with needed data to do task.
     */
    public PostRegisterTask(Intent intent) {
        this.intent = intent;
    }

    @Override
    public TaskResult execute() {
        TaskResult result = TaskResult.ERROR;

        if (intent == null) {
            Logger.d(TAG, "mIntent is null");
        } else {
            try {
                // Returning from inside the try still runs the finally block, so a failed
                // registration is broadcast too, with the flag left false.
                if (!intent.getBooleanExtra(EXTRA_REGISTERED_SUCCESSFULLY, false)) {
                    return TaskResult.ERROR;
                }

                String response = intent.getStringExtra(EXTRA_RESPONSE);
                if (TextUtils.isEmpty(response)) {
                    return TaskResult.ERROR;
                }
                JsonRpcCodec codec = new JsonRpcCodec();

                SyncResponse parsedResponse = codec.parseResponseInfo(response);
                Logger.i("PostRegister_", parsedResponse.getStatus());

                // If parsing or execution throws, handleRegister below is skipped and result stays
                // ERROR.
                resultJson =
                        codec.toJsonList(new JsonExecutor(context).executeAll(parsedResponse.getItems()));

                P2MCore.getInstance(context).handleRegister();
                result = TaskResult.SUCCESS;
            } catch (Exception e) {
                // Marks the intent as failed before the finally block broadcasts it, so after an
                // exception the broadcast flag is false.
                intent.putExtra(EXTRA_REGISTERED_SUCCESSFULLY, false);
            } finally {
                sendCallback();
            }
        }

        return result;
    }

    private void sendCallback() {
        // Reuses the incoming intent, so its extras, including the response and the success flag,
        // go out with the broadcast; setPackage limits delivery to this app's package.
        intent.setAction(ACTION_REGISTRATION_SUCCESS_CALLBACK);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public TaskBase getNextTask(TaskResult result) {
        if (result == TaskResult.SUCCESS) {
            ConfigStorage storage =
                    P2MCore.getInstance(context).getUniquePluginAPI(ConfigStorage.class);
            PollConfig pollConfig = new PollConfig(context);
            Intent intent;
            if (!TextUtils.isEmpty(resultJson)) {
                // When the executed items produced results, the send targets the operations URL,
                // and the bundle carries the poll action, poll URL and PollConfig timeout, the
                // same values the else branch uses to start PollTask.
                Bundle bundle = new Bundle();
                bundle.putString("SendTaskTaskAction", "com.dallenia.p2m.PollTask");
                bundle.putString("P2MPollUrl", storage.getPollUrl());
                bundle.putInt("ExtraPollTimeoutSec", pollConfig.getPollTimeout());

                intent = SendTask.createIntent(storage.getOperationsUrl(), resultJson, bundle, 0);
            } else {
                intent = PollTask.createPollIntent(storage.getPollUrl(), pollConfig.getPollTimeout());
            }
            return TaskFactory.createTask(context, intent);
        } else {
            return null;
        }
    }
}
