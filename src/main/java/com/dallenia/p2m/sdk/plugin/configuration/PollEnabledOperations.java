/*
 * Single-resource handler for resource 10 that delegates to ConfigurationPlugin.
 */
package com.dallenia.p2m.sdk.plugin.configuration;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

/**
 * Read and write operations for the "Poll enabled" resource.
 */
class PollEnabledOperations extends P2MDefaultResourceOperations {
	final ConfigurationPlugin configuration;
	
	PollEnabledOperations(ConfigurationPlugin plugin) {
		super();
		this.configuration = plugin;
	}
	
	@Override
	public ReadResult<P2MValue> onRead(P2MUri resource) {
		// A read reports 205 with the current flag.
		return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT, new P2MValue(configuration.isPollEnabled()));
	}

	@Override
	public P2MError onWrite(P2MUri resource, P2MValue value) {
		// A write returns the plugin's status, which setPollEnabled sets to 204 every time.
		return configuration.setPollEnabled(value.asBoolean());
	}

}
