/*
 * Values PollConfig uses when nothing is stored: polling on, timeout 1440.
 */
package com.dallenia.p2m.sdk.config;

class PollDefaults {
	public static final boolean POLL_ENABLED = true;
	public static final int POLL_TIMEOUT = 1440;

	private PollDefaults() {
		// no instances
	}
}
