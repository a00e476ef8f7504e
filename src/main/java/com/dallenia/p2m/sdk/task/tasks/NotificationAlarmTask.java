/*
 * Runs when TaskBaseService receives the ACTION intent that start sends: execute calls onStop on
 * the P2MCore store for the task's context and always reports SUCCESS, with no follow-up task. The
 * Intent constructor ignores its argument.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.core.TaskResult;

public final class NotificationAlarmTask extends TaskBase {
	public static final String ACTION = "NotificationAlarmTaskAction";

	public static void start(Context context) {
		Intent intent = new Intent(context, TaskBaseService.class);
		intent.setAction(ACTION);
		context.startService(intent);
	}

	public NotificationAlarmTask(Intent intent) {
		super();
	}

	public NotificationAlarmTask() {
		super();
	}

	@Override
	public TaskResult execute() {
		P2MCore.getInstance(context).getStore().onStop();
		return TaskResult.SUCCESS;
	}

	@Override
	public TaskBase getNextTask(TaskResult result) {
		return null;
	}
}
