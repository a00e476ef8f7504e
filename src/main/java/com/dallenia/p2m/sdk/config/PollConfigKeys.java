/*
 * Preference keys under which PollConfig stores its timeout and enabled flag.
 */
package com.dallenia.p2m.sdk.config;

public class PollConfigKeys {
	public static final String POLL_TIMEOUT_KEY = "PollConfig_pollTimeout";
	public static final String POLL_ENABLED_KEY = "PollConfig_pollEnabled";
}
