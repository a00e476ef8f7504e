/*
 * Builds a JSON-RPC NOTIFY request and passes it on to a SendTask. start packs the uri, token and
 * value into an Intent for TaskBaseService, and the Intent constructor rebuilds them. execute
 * encodes the request into response. getNextTask then creates a SendTask aimed at the
 * ConfigStorage notification URL, but only when response is non-empty. Because response is set
 * only in execute, getNextTask returns null if execute has not run.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.configuration.ConfigStorage;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.transport.TransportInfo;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue.AndroidJSONType;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;
import com.dallenia.p2m.sdk.transport.json.JsonRpcRequest;
import com.dallenia.p2m.sdk.transport.json.JsonRpcRequestBuilder;

public final class NotifyTask extends TaskBase {
	public static final String ACTION = "NotifyTaskAction";
	public static final String EXTRA_URI = "URI";
	public static final String EXTRA_TOKEN = "TOKEN";
	public static final String EXTRA_JVALUE = "JVALUE";
	public static final String EXTRA_JTYPE = "JTYPE";
	private P2MUri uri = null;
	private String token = null;
	private AndroidJSONValue value = null;
	private String response = null;

	public static void start(Context context, P2MUri uri, String token,
							 AndroidJSONValue value) {
		Intent intent = new Intent(context, TaskBaseService.class);
		intent.setAction(ACTION);
		intent.putExtra(EXTRA_URI, uri.toString());
		intent.putExtra(EXTRA_TOKEN, token);
		intent.putExtra(EXTRA_JVALUE, value.toString());
		// The value travels as text plus its type ordinal, because the string alone does not say
		// how to parse it. The constructor reads the ordinal back with -1 when it is missing.
		intent.putExtra(EXTRA_JTYPE, value.getType().ordinal());
		context.startService(intent);
	}

	public NotifyTask(Intent intent) {
		super();
		uri = P2MUri.fromString(intent.getStringExtra(EXTRA_URI));
		token = intent.getStringExtra(EXTRA_TOKEN);
		value = AndroidJSONValue.parse(intent.getStringExtra(EXTRA_JVALUE),
				AndroidJSONType.fromOrdinal(intent.getIntExtra(EXTRA_JTYPE,
						-1)));
	}

	public NotifyTask() {
		super();
	}

	@Override
	public TaskResult execute() {
		// The request is built only when this status reports success; otherwise response stays
		// null and no follow-up task is made.
		if (P2MError.P2M_204_CHANGED.isSuccess()) {
			// The request id is fixed at "0", and the client id comes from TransportInfo for this
			// context.
			JsonRpcRequest notifyRequest = new JsonRpcRequestBuilder()
					.withRequestId("0").withMethod(P2MMethod.NOTIFY)
					.withClientId(TransportInfo.getClientId(context))
					.withUri(uri).withToken(token).withData(value).build();
			response = new JsonRpcCodec().toJson(notifyRequest);
		}
		return TaskResult.SUCCESS;
	}

	@Override
	public TaskBase getNextTask(TaskResult result) {
		TaskBase notifyTask = null;
		// An empty or null encoded request ends the chain here.
		if (!TextUtils.isEmpty(response)) {
			Bundle bundle = new Bundle();
			bundle.putString("SendTaskTaskAction", "PostNotifyTaskAction");
			bundle.putString("EXTRA_TOKEN", token);
			bundle.putInt("EXTRA_SERVER_ID", 0);
			notifyTask = TaskFactory.createTask(context, SendTask.createIntent(
					getPluginApiName(), response, bundle, 0, 0));
		}
		return notifyTask;
	}

	/**
	 * The SendTask target is the notification URL of the single ConfigStorage plugin that P2MCore
	 * returns.
	 */
	private String getPluginApiName() {
		return P2MCore.getInstance(context)
				.getUniquePluginAPI(ConfigStorage.class).getNotificationUrl();
	}
}
