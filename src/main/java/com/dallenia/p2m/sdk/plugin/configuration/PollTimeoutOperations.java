/*
 * Single-resource handler for resource 11, working in minutes while ConfigurationPlugin stores
 * seconds.
 */
package com.dallenia.p2m.sdk.plugin.configuration;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

/**
 * Read and write operations for the "Poll timeout" resource.
 */
class PollTimeoutOperations extends P2MDefaultResourceOperations {
	final ConfigurationPlugin configuration;
	
	PollTimeoutOperations(ConfigurationPlugin plugin) {
		super();
		this.configuration = plugin;
	}
	
	@Override
	public ReadResult<P2MValue> onRead(P2MUri resource) {
		// A read returns whole minutes, at least 1, so a stored 90 s reads as 1.
		return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT, new P2MValue(configuration.getPollTimeoutMinutes()));
	}

	@Override
	public P2MError onWrite(P2MUri resource, P2MValue value) {
		// Zero or a negative number returns 400 and leaves the stored value as it was; 3 is stored
		// as 180 seconds and reads back as 3.
		return configuration.setPollTimeout(value.asInteger());
	}

}
