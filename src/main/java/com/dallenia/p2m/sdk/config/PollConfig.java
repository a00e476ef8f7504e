/*
 * Keeps the poll on/off flag and the poll timeout in their own SharedPreferences file. Both values
 * are loaded once in the constructor, and later reads come from memory. Each setter writes through
 * with a synchronous commit and updates the cached field only if that commit succeeds. It then
 * asks the background task service to reschedule polling with the new values, using the poll URL
 * read from the ConfigStorage plugin at that moment.
 */
package com.dallenia.p2m.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.configuration.ConfigStorage;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.tasks.PollTask;
import com.dallenia.p2m.util.Logger;

public final class PollConfig {
	private final Context context;
	private final SharedPreferences prefs;
	public static final String PREFS_NAME = "P2M_PollConfig";
	private boolean pollEnabled = PollDefaults.POLL_ENABLED;
	private int pollTimeout = PollDefaults.POLL_TIMEOUT;

	/**
	 * Stored values override the defaults. Later changes made to the same file by another instance
	 * are not seen here.
	 */
	public PollConfig(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pollEnabled = prefs.getBoolean(PollConfigKeys.POLL_ENABLED_KEY,
			PollDefaults.POLL_ENABLED);
		pollTimeout = prefs.getInt(PollConfigKeys.POLL_TIMEOUT_KEY,
			PollDefaults.POLL_TIMEOUT);
	}

	public boolean isPollEnabled() {
		return pollEnabled;
	}

	public int getPollTimeout() {
		return pollTimeout;
	}

	/**
	 * An unchanged value returns true without writing. Any real change, including disabling,
	 * reschedules, so the task receives the new flag.
	 */
	public boolean setPollEnabled(boolean pollEnabled) {
		boolean success = false;

		if (this.pollEnabled == pollEnabled) {
			success = true;
		} else {
			success = prefs.edit()
				.putBoolean(PollConfigKeys.POLL_ENABLED_KEY, pollEnabled)
				.commit();
			if (success) {
				this.pollEnabled = pollEnabled;

				Logger.d(
					PREFS_NAME,
					"New poll state: "
						+ (this.pollEnabled ? "enabled" : "disabled"));
				schedulePoll();
			}
		}
		return success;
	}

	/**
	 * Values below 1 throw before anything is stored. A changed timeout reschedules only while
	 * polling is enabled; otherwise it is only saved.
	 */
	public boolean setPollTimeout(final int pollTimeoutInMinutes) {
		if (pollTimeoutInMinutes < 1) {
			throw new IllegalArgumentException("Invalid timeout: "
				+ pollTimeoutInMinutes
				+ ". Must be positive number.");
		}
		boolean success = false;
		if (this.pollTimeout == pollTimeoutInMinutes) {
			success = true;
		} else {
			success = prefs.edit()
				.putInt(PollConfigKeys.POLL_TIMEOUT_KEY, pollTimeoutInMinutes)
				.commit();
			if (success) {
				this.pollTimeout = pollTimeoutInMinutes;

				Logger.d(PREFS_NAME,
					"New poll timeout: "
						+ this.pollTimeout + " seconds");
				if (this.pollEnabled) {
					schedulePoll();
				}
			}
		}
		return success;
	}

	private void schedulePoll() {
		// pollUrl is read using the ConfigStorage plugin
		ConfigStorage configStorage =
			P2MCore.getInstance(context).getUniquePluginAPI(ConfigStorage.class);
		String pollUrl = configStorage.getPollUrl();

		// now let's schedule new PollTask with the new poll settings
		Intent pollTaskIntent = PollTask.createIdlePollIntent(pollUrl,
			this.pollEnabled,
			this.pollTimeout);
		pollTaskIntent.setClass(this.context, TaskBaseService.class);
		this.context.startService(pollTaskIntent);
	}
}
