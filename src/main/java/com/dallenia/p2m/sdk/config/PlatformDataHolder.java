package com.dallenia.p2m.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.p2m.sdk.intent.PluginIntents;

/**
 * Holds application ID and version number.
 * 
 */
public class PlatformDataHolder {
	private static final String APP_ID_KEY =
		"com.dallenia.p2m.sdk.config.PlatformDataHolder.PREF_APP_ID";
	private static final String APP_VERSION_KEY =
		"com.dallenia.p2m.sdk.config.PlatformDataHolder.PREF_APP_VERSION";
	private static volatile PlatformDataHolder instance = null;
	private final SharedPreferences prefs;
	private String appId;
	private String appVersion;

	private PlatformDataHolder(Context context) {
		prefs = context
			.getSharedPreferences(PluginIntents.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static PlatformDataHolder getInstance(final Context context) {
		if (instance == null) {
			synchronized (PlatformDataHolder.class) {
				if (instance == null) {
					instance = new PlatformDataHolder(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Sets the app ID. Check if archived value is the same as the current
	 * value. If not save it in the SharedPreferences and in the runtime
	 * property.
	 * 
	 * @param appId App ID.
	 */
	public void setAppId(String appId) {
		if (this.appId == null || !this.appId.equals(appId)) {
			prefs.edit().putString(APP_ID_KEY, appId).commit();
			this.appId = appId;
		}
	}

	/**
	 * Gets the app ID. Uses buffered value from runtime property. If only
	 * runtime property is not set then gets the ID from the SharedPreferences
	 * and sets runtime property.
	 * 
	 * @return App ID.
	 */
	public String getAppId() {
		if (appId != null) {
			return appId;
		}

		appId = prefs.getString(APP_ID_KEY, null);
		return appId;
	}

	/**
	 * Sets the app version. Check if archived value is the same as the current
	 * value. If not save it in the SharedPreferences and in the runtime
	 * property.
	 * 
	 * @param appVersion App version.
	 */
	public void setAppVersion(String appVersion) {
		if (this.appVersion == null
			|| !this.appVersion.equals(appVersion)) {
			prefs.edit().putString(APP_VERSION_KEY, appVersion).commit();
			this.appVersion = appVersion;
		}
	}

	/**
	 * Gets the app version. Uses buffered value from runtime property. If only
	 * runtime property is not set then gets the version from the
	 * SharedPreferences and sets runtime property.
	 * 
	 * @return App version.
	 */
	public String getAppVersion() {
		if (appVersion != null) {
			return appVersion;
		}

		appVersion = prefs.getString(APP_VERSION_KEY, null);
		return appVersion;
	}
}
