package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.util.Logger;

/**
 * Carries the outcome of a notify request to the store and, when the server sent a body back on
 * success, chains a RequestExecTask to run it.
 */
public final class PostNotifyTask extends TaskBase {
    private static final String TAG = "P2M_PostNotifyTask";

    public static final String ACTION = "PostNotifyTaskAction";

    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    public static final String EXTRA_SERVER_ID = "EXTRA_SERVER_ID";
    public static final String EXTRA_TOKEN = "EXTRA_TOKEN";
    public static final String EXTRA_RESPONSE_BODY = "EXTRA_RESPONSE_BODY";

    private Intent intent = null;
    private TaskResult result = TaskResult.ERROR;

    private boolean success;
    private int serverId;
    private String token;
    private String responseBody;

    /**
     *
     * @param requestData data of the original request (server id and token)
     * @param success <code>true</code> if the request succeeded,
     * otherwise <code>false</code>
     * @param responseBody response from server, executed as a request later if not empty
     * @return Intent with needed data to create new {@link PostNotifyTask}
     */
    public static Intent createIntent(Bundle requestData, boolean success, String responseBody) {
            // A Bundle without EXTRA_SERVER_ID yields server id 0, and one without EXTRA_TOKEN
            // yields a null token, since Bundle getters fall back to those defaults.
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_SERVER_ID, requestData.getInt(EXTRA_SERVER_ID));
            intent.putExtra(EXTRA_TOKEN, requestData.getString(EXTRA_TOKEN));
            intent.putExtra(EXTRA_RESULT, success);
            intent.putExtra(EXTRA_RESPONSE_BODY, responseBody);
            return intent;
    }

    /**
     * Constructor for Task - Create new instance.
     */
    public PostNotifyTask() {
    }


    /**
     * Constructor for Task - Create new instance.
     *
     * @param intent
     *            Intent with needed data to do task (Intent mustn't be null).
     */
    public PostNotifyTask(Intent intent) {
        // The intent is read here without a null check, so this constructor throws on null. The
        // no-argument constructor is the path that leaves intent null.
        this.intent = intent;
        this.success = this.intent.getBooleanExtra(EXTRA_RESULT, false);
        this.serverId = this.intent.getIntExtra(EXTRA_SERVER_ID, 0);
        this.token = this.intent.getStringExtra(EXTRA_TOKEN);
        this.responseBody = this.intent.getStringExtra(EXTRA_RESPONSE_BODY);
    }

    @Override
    public TaskResult execute() {

        // Reached only through the no-argument constructor. success then stays false, so
        // getNextTask also returns null.
        if (this.intent == null) {
            Logger.d(TAG, "mIntent is null");
            result = TaskResult.ERROR;
        } else {
            // Any failure is reported to the store as 503, whatever the real cause was.
            P2MError error =
                    success ? P2MError.P2M_NO_ERROR : P2MError.P2M_503_SERVICE_UNAVAILABLE;
            P2MCore.getInstance(context).getStore().onNotifyResult(this.serverId, this.token, error);
            result = TaskResult.SUCCESS;
        }

        return result;
    }

    @Override
    public TaskBase getNextTask(TaskResult result) {
        // Ignores the result argument. The chain depends only on the request outcome and a
        // non-empty body, so a null or empty body ends it.
        if (success && !TextUtils.isEmpty(responseBody)) {
            Intent requestExecIntent = RequestExecTask.createIntent(responseBody);
            return TaskFactory.createTask(context, requestExecIntent);
        }
        return null;
    }
}
