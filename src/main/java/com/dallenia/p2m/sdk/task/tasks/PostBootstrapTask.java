/*
 * Processes the server's bootstrap reply and chains to pre-registration. createResponseIntent
 * stores the reply text. execute parses it as a JSON-RPC response and runs its commands in order
 * through a JsonExecutor, except that a DELETE on a bare object URI deletes all non-bootstrap
 * instances in the SecurityInstanceStore. A 201 CREATED result on a URI with object id 0 is read
 * as a new security instance, whose server URL and server id are kept. The first failed command
 * ends with ERROR. getNextTask builds a PreRegisterTask from the kept values.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.text.TextUtils;
import android.util.MalformedJsonException;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstanceStore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;
import com.dallenia.p2m.sdk.transport.json.JsonRpcRequest;
import com.dallenia.p2m.sdk.transport.json.JsonRpcResponse;
import com.dallenia.p2m.sdk.transport.json.JsonRpcResponse2;
import com.dallenia.p2m.util.Logger;

import java.util.Iterator;

public class PostBootstrapTask extends TaskBase {

    static final String ACTION = "com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK";
    static final String EXTRA_RESPONSE = "com.dallenia.p2m.sdk.task.EXTRA_RESPONSE_POST_BOOTSTRAP_TASK";
    private static final String EXTRA_SERVER_ID = "com.dallenia.p2m.sdk.task.EXTRA_SERVER_ID";

    private static final String TAG = "P2M_PostBootstrapTask";

    /**
     * Holds the server URL of the created security instance, not a separate token; it is set only
     * in execute.
     */
    private String mToken;
    private int mServerId;

    private Intent mBootstrapResponseIntent;

    public PostBootstrapTask() {
		super();
	}

    public PostBootstrapTask(Intent intent) {
        super();

        // The no-arg constructor leaves the intent null, in which case execute returns ERROR.
        if( null == intent ) {
            throw new IllegalArgumentException("PostBootstrapTask constructor needs a non-null Intent parameter.");
        }
        mBootstrapResponseIntent = intent;
    }

    public static Intent createResponseIntent(String response) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_RESPONSE, response);
        return intent;
    }

    @Override
    public TaskResult execute() {
        TaskResult result = TaskResult.ERROR;

        if( null == mBootstrapResponseIntent) {
            Logger.e(TAG, "PostBootstrapTask: intent member field is null");
            return result;
        }

        // Get the bootstrap response
        String bootstrapResponse = mBootstrapResponseIntent.getStringExtra(EXTRA_RESPONSE);

        if (TextUtils.isEmpty(bootstrapResponse)) {
            Logger.e(TAG, "PostBootstrapTask: received an empty response from server.");
            return result;
        }

        // parse JSON commands
        JsonRpcCodec jsonRpcCodec = new JsonRpcCodec();

        // set once the server's token has been found
        boolean ssmSettingsFound = false;
        try {
            // A MalformedJsonException from parsing is caught below and yields ERROR.
            JsonRpcResponse serverResponse = jsonRpcCodec.parseResponse(bootstrapResponse);
            Logger.i("P2M_PostBoostrap_", "Received bootstrap response (" + bootstrapResponse.length() + " chars)");

            SecurityInstanceStore ssm = null;
            //search for SSM,
            P2MCore core = P2MCore.getInstance(context);
            ssm = core.getUniquePluginAPI(SecurityInstanceStore.class);

            //get the jsonExecutor
            JsonExecutor jsonExecutor = new JsonExecutor(context);

            for (Iterator<JsonRpcRequest> i = serverResponse.getCommands().iterator(); i
                    .hasNext();) {
                JsonRpcRequest command = i.next();

                // Special handling of the delete-all command
                if (isDeleteCommand(command)) {
                    // Delete everything except bootstrap instances:
                    ssm.deleteNonBootstrapInstances();
                    continue;
                }

                JsonRpcResponse2 executionResponse = jsonExecutor.execute(command);
                // A missing status counts as 500, so it is treated as a failure.
                P2MError status = executionResponse.getStatus().getOrElse(P2MError.P2M_500_INTERNAL_SERVER_ERROR);

                if (!status.isSuccess()
                        || executionResponse.isErrorResponse()) {
                    Logger.e(TAG,
                            "PostBootstrapTask: Execution failed for "
                                    + "command from server: " + executionResponse);
                    // Commands after the failing one are not run, and commands already executed
                    // are not undone.
                    return result;
                }

                // Check for possible SSM instance creation:
                if (isCreatedWithoutObjectId(
                        status,
                        executionResponse.getUri().getOrElse(null))) {
                    // store the server's token and id
                    AndroidJSONValue data = executionResponse.getData().getOrElse(null);
                    if (null != data && !data.isNull()) {
                        // The result data is expected to be a URI string; the store is consulted
                        // only when that URI names an instance.
                        P2MUri instanceUniqueId = P2MUri.fromString(data.getString());
                        if (instanceUniqueId.isInstanceSet()) {
                            SecurityInstance ssmInstance = ssm.getInstance(instanceUniqueId.getInstanceId());
                            mToken = ssmInstance.getServerUrl();
                            mServerId = ssmInstance.getServerId();
                            // A later creation overwrites both fields. If the last one has a null
                            // server URL, the flag falls back to false even after an earlier
                            // success.
                            ssmSettingsFound = null != mToken;
                        }
                    }

                } else {
                    // Any command that succeeded but does not match the creation pattern is only
                    // logged, and processing continues.
                    Logger.w(TAG, "Received unexpected command from the "
                            + "server upon bootstrap (no special handling implemented yet)");
                }
            }
        } catch (MalformedJsonException e) {
            Logger.e(TAG, "PostBootstrapTask: Json parser could not parse the bootstrap response - "
                    + e.getMessage());
            return result;
        }

        // Every command can succeed and still give ERROR; for example, an empty command list
        // leaves ssmSettingsFound false.
        result = ssmSettingsFound ? TaskResult.SUCCESS : TaskResult.ERROR;

        return result;
    }

    @Override
    public TaskBase getNextTask(TaskResult previousResult) {

        TaskBase nextTask = null;

        // Only SUCCESS chains to PreRegisterTask; any other result logs an error and returns null.
        if( previousResult == TaskResult.SUCCESS ) {

            Intent intent = PreRegisterTask.createIntent(context, mToken, mServerId);
            nextTask = TaskFactory.createTask(context, intent);

        } else {
            Logger.e(TAG, "PostBootstrapTask returned an unexpected ERROR result.");
        }

        return nextTask;

    }

    private boolean isDeleteCommand(JsonRpcRequest command) {
        boolean isDeleteCommand = false;

        // A DELETE whose URI has neither instance nor resource set counts; a null URI does not, so
        // it goes to the executor.
        if (command.getMethod() == P2MMethod.DELETE) {
            P2MUri uri = command.getUri().getOrElse(null);
            isDeleteCommand = uri != null
                    && !uri.isInstanceSet() && !uri.isResourceSet();
        }
        return isDeleteCommand;
    }

    private boolean isCreatedWithoutObjectId(P2MError status, P2MUri uri) {
        // Object id 0 together with 201 is the signal for a newly created security instance.
        return status == P2MError.P2M_201_CREATED
                && uri != null
                && uri.getObjectId() == 0;
    }
}
