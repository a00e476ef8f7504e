/*
 * Holds the shared preferences file name and the intent action strings for plugin components, and
 * builds package-based strings from a context.
 */
package com.dallenia.p2m.sdk.intent;

import android.content.Context;

public class PluginIntents {
	public static final String PREFS_NAME = "smsi_p2m_preferences";

	public static String getAppPackage(Context context) {
		if (context != null) {
			return context.getPackageName();
		}
		// Without a context this fixed package name is returned.
		return "com.dallenia.p2m.sdk";
	}

	/**
	 * Returns only a relative path starting with /Android/data/, not a full storage path.
	 */
	public static String getExternalFilesPath(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("/Android/data/" + getAppPackage(context) + "/files");
		return sb.toString();
	}

	/**
	 * Each action is built with a null context, so it uses the fixed package name rather than the
	 * running app's package.
	 */
	public static final String ACTION_GENERIC_PLUGIN =
		getAppPackage(null) + ".intent.action.GENERIC_PLUGIN_ACTION";
	public static final String ACTION_GENERIC_PLUGIN_ACTIVITY =
		getAppPackage(null) + ".intent.action.GENERIC_PLUGIN_ACTION_ACTIVITY";
	public static final String ACTION_GENERIC_PLUGIN_PORTRAIT_ACTIVITY =
		getAppPackage(null) + ".intent.action.GENERIC_PLUGIN_ACTION_PORTRAIT_ACTIVITY";
	public static final String ACTION_GENERIC_PLUGIN_SERVICE =
		getAppPackage(null) + ".intent.action.GENERIC_PLUGIN_ACTION_SERVICE";
	public static final String ACTION_GENERIC_PLUGIN_DIALOG_ACTIVITY =
		getAppPackage(null) + ".intent.action.GENERIC_PLUGIN_ACTION_DIALOG_ACTIVITY";

}
