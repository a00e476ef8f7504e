/*
 * Turns a broadcast into a start of TaskBaseService, passing a copy of the broadcast intent whose
 * action becomes "PluginReceiverTaskAction". The plugin action comes from the "PluginAction" extra
 * for the generic plugin action, or is the broadcast action itself otherwise. The service is
 * started only when PluginRegistry2 finds at least one plugin registered for that receiver action.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.intent.PluginIntents;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;

/**
 * Generic class for every plugin receiver. Used to call particular plugin receiver
 * 
 */
public class GenericReceiver  extends BroadcastReceiver {

	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "P2M_GenericReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent == null){
			Logger.e(LOG_TAG, "v NO INTENT");
			return;
		}

		String action = intent.getAction();
		if(action == null){
			Logger.e(LOG_TAG, "v NO action");
			return;
		}

		// Copying keeps every extra of the broadcast while leaving the received intent unchanged.
		Intent startIntent = new Intent(intent);
		startIntent.setClass(context, TaskBaseService.class);
		startIntent.setAction("PluginReceiverTaskAction"); // for filtering on receiving side

		// The match ignores case; for any other action, for example "X", the extra "PluginAction"
		// is set to "X", replacing any value the sender put there.
		if(!action.equalsIgnoreCase(PluginIntents.ACTION_GENERIC_PLUGIN)){
			// all other actions are treated as a plugin action
			startIntent.putExtra("PluginAction", action);
		}

		String pluginAction = startIntent.getStringExtra("PluginAction");
		Logger.d(LOG_TAG, "onReceive: action: " + action + ", pluginAction:" + pluginAction);

		PluginRegistry2 regPlug = PluginRegistry2.getInstance();
		ArrayList<AbstractPlugin> pluginList = regPlug.findByReceiverAction(context, pluginAction);
		// With no registered plugin the broadcast is only logged and no service is started.
		if(pluginList.size() > 0){
			context.startService(startIntent);
		}else{
			Logger.d(LOG_TAG, "onReceive - NO plugin is registrated for action: " + pluginAction);
		}
	}

}
