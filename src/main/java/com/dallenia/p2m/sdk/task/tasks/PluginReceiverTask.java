/*
 * Forwards an intent to plugin receivers. execute copies the "PluginAction" extra into the
 * intent's action and calls onReceive for the receiver of each plugin that PluginRegistry2 lists
 * for that action, skipping plugins without one. An exception from one receiver is logged, so the
 * rest still run. There is no follow-up task.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.sdk.plugin.framework.PluginRegistry2;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.util.Logger;

public class PluginReceiverTask extends TaskBase {

    public static final String ACTION = "PluginReceiverTaskAction";
    private static final String TAG = "P2M_PluginReceiverTask";
	private Intent intent = null;

    public PluginReceiverTask(Intent intent) {
		super();
        this.intent = intent;
	}

    public PluginReceiverTask() {
		super();
	}

    @Override
	public TaskResult execute() {
		// The no-arg constructor leaves intent null, so such a task returns ERROR without
		// contacting any plugin.
		if (intent == null) {
			Logger.d(TAG, "mIntent is null");
			return TaskResult.ERROR;
		}
		String pluginAction = intent.getStringExtra("PluginAction");
		intent.setAction(pluginAction);
		Logger.d(TAG, "mIntent action: " + intent.getAction());
		for (AbstractPlugin plugin : PluginRegistry2.getInstance().findByReceiverAction(context, pluginAction)) {
			IGenericReceiver receiver = plugin.getPluginReceiver();
			if (receiver != null) {
                Logger.d(TAG, "call onReceive");
				try {
					receiver.onReceive(context, intent);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
				}
			}
		}
		return TaskResult.SUCCESS;
	}

	@Override
	public TaskBase getNextTask(TaskResult result) {
		return null;
	}
}
