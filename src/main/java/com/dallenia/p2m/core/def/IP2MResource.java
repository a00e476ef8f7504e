package com.dallenia.p2m.core.def;

import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;

/**
 * One resource: its descriptor paired with its callbacks.
 */
public interface IP2MResource
{
	public IP2MResourceDesc getDesc();

	public IP2MResourceOperations getOperations();
}
