/*
 * Describes one kind of object by name and numeric id, giving access to its instance operations,
 * its resources keyed by integer id, and its database indices.
 */
package com.dallenia.p2m.core;

import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.def.IP2MResource;

import java.util.List;
import java.util.Map;

public abstract interface IP2MObject
{
	public abstract String getName();

	public abstract int getId();

	public abstract IP2MObjectOperations getOperations();

	public abstract Map<Integer, IP2MResource> getResources();

	public abstract List<IP2MDbIndex> getDbIndices();
}
