/*
 * Parameter keys under which ConfigurationPlugin keeps the poll timeout, in seconds, and the poll
 * enabled flag.
 */
package com.dallenia.p2m.sdk.plugin.configuration;

class PollConfigKeys {
	public static final String POLL_TIMEOUT_KEY = "PollConfig_pollTimeout";
	public static final String POLL_ENABLED_KEY = "PollConfig_pollEnabled";

	private PollConfigKeys() {
	}
}
