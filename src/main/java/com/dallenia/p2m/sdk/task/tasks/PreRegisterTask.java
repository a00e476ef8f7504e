/*
 * Builds the device registration message for a server. createIntent addresses TaskBaseService with
 * this action, the server URL and the server id. execute assembles a RegisterRequest from
 * TransportInfo device details, the client id and the dispatcher's objects and encodes it with
 * JsonRpcCodec, and getNextTask passes the encoded data and URL to SendTask. The send's bundle
 * names PostRegisterTask.ACTION, which links this step to the task that processes a registration
 * response. url, registrationData and serverId are filled by execute and read by getNextTask.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.transport.TransportInfo;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;
import com.dallenia.p2m.sdk.transport.json.RegisterRequest;
import com.dallenia.p2m.sdk.transport.json.RegisterRequestBuilder;
import com.dallenia.p2m.util.Logger;

public final class PreRegisterTask extends TaskBase {
    private static final String TAG = "P2M_PreRegisterTask";

    public static final String ACTION = "PreRegisterTaskAction";

    public static final String EXTRA_URL = "REG_EXTRA_URL";
    /**
     * Same key string as PreBootstrapTask.EXTRA_SERVER_ID, so both tasks read and write the server
     * id under one name.
     */
    private static final String EXTRA_SERVER_ID = "com.dallenia.p2m.sdk.task.EXTRA_SERVER_ID";

    private Intent intent = null;
    private String registrationData = null;
    private String url = null;
    private int serverId;
    /**
     * Basic information to create new {@link PreRegisterTask}.
     *
     * @param url url to P2M Server.
     * @return Intent with needed data to create new {@link PreRegisterTask}.
     */
    public static Intent createIntent(Context context, String url, int serverId) {
        Intent intent = new Intent(context, TaskBaseService.class);
        intent.setAction(ACTION);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SERVER_ID, serverId);

        return intent;
    }

    /**
     * Constructor for Task - Create new instance.
     */
    public PreRegisterTask() {
    }

    /**
     * Constructor for Task - Create new instance.
     *
     * @param intent Intent with needed data to do task.
     */
    public PreRegisterTask(Intent intent) {
        this.intent = intent;
    }

    @Override
    public TaskResult execute() {
        TaskResult result = TaskResult.ERROR;

        // A null intent, possible via the no-arg constructor, leaves result ERROR, so getNextTask
        // returns null.
        if (intent == null) {
            Logger.d(TAG, "mIntent is null");
        } else {
            if (isRegistered()) {
                result = TaskResult.SUCCESS;
            } else {
                url = intent.getStringExtra(EXTRA_URL);

                Logger.i("ClientID: " + TransportInfo.getClientId(context));

                // The request id comes from TransportInfo.nextSequence, the same source
                // PreBootstrapTask uses for its request.
                RegisterRequest reg = new RegisterRequestBuilder()
                        .setRequestId(TransportInfo.nextSequence())
                        .setManufacturer(TransportInfo.getManufacturer())
                        .setModelNumber(TransportInfo.getModel())
                        .setName(TransportInfo.getDeviceName())
                        .setSerialNumber(TransportInfo.getSerial())
                        .setClientId(TransportInfo.getClientId(context))
                        .setObjects(P2MCore.getInstance(context).getDispatcher().getObjects())
                        .build();
                registrationData = new JsonRpcCodec().toJsonRegistration(reg);

                Logger.i("regData: " + registrationData);
                // With assertions disabled, a missing server id becomes 0 and is then forwarded to
                // SendTask.
                assert(intent.hasExtra(EXTRA_SERVER_ID));
                serverId = intent.getIntExtra(EXTRA_SERVER_ID, 0);
                result = TaskResult.SUCCESS;
            }
        }

        return result;
    }

    private boolean isRegistered() {
        return false;
    }

    @Override
    public TaskBase getNextTask(TaskResult result) {
        if (result == TaskResult.SUCCESS) {
            Bundle bundle = new Bundle();
            bundle.putString("SendTaskTaskAction", PostRegisterTask.ACTION);

            Intent intent = SendTask.createIntent(url, registrationData, bundle, serverId);
            // Copies the server id onto the send intent under the shared key, in addition to
            // passing it to SendTask.createIntent.
            intent.putExtra(EXTRA_SERVER_ID, serverId);
            return TaskFactory.createTask(context, intent);
        } else {
            return null;
        }
    }
}
