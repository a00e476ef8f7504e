/*
 * Routes an intent to the registered plugins whose callback names match the intent's action,
 * ignoring case, and returns a Bundle from them. dispatchIntent looks the plugins up in
 * PluginRegistry2 and calls invokeCallback for each in turn.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.util.Logger;

import java.util.List;

public class CallbackDispatcher {
	private static final String TAG = "P2M_PluginCallback";

	public static Bundle dispatchIntent(Context context, Intent intent) {
		Bundle result = null;
		if (intent == null) {
			Logger.e(TAG, "v NO INTENT");
			return result;
		}

		String action = intent.getAction();
		if (action == null) {
			Logger.e(TAG, "v NO action");
			return result;
		}

		// Plugins come back in registration order, and each call overwrites result, so only the
		// last plugin's Bundle is returned, even when that Bundle is null.
		List<AbstractPlugin> callbackPlugins = PluginRegistry2.getInstance().findByCallback(context, action);
		for (AbstractPlugin plugin : callbackPlugins) {
			result = invokeCallback(context, plugin, intent);
		}

		return result;
	}

	public static Bundle invokeCallback(Context context, AbstractPlugin plugin, Intent intent) {
		Bundle result = null;
		Logger.d(TAG, "pre call callback for plugin: " + plugin);
		// Yields null when the plugin has no callback or when its call throws.
		IPluginCallback pluginCallback = plugin.getPluginCallback();
		if (pluginCallback != null) {
			Logger.d(TAG, "callback for plugin: " + plugin);
			try {
				result = pluginCallback.call(context, intent);
			} catch (Exception e) {
				Logger.e("Plugin " + plugin + "threw exception", e);
			}
		}
		return result;
	}
}
