package com.dallenia.p2m.sdk.plugin.framework.database;

public class Resource {
	
	/**
	 * Both arguments are ignored, and a Resource holds no state.
	 */
	public Resource(int id, boolean flag) {
	}
}
