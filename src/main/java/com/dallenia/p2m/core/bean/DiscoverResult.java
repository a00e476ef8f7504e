/*
 * Immutable outcome of a discovery: a status, resource descriptions keyed by id, and a set of
 * instance ids. The two collections are checked for null only when the status reports success.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.util.Objects;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class DiscoverResult
{
	private final P2MError status;
	private final Map<Integer, IP2MResourceDesc> resources;
	private final Set<Integer> instances;

	public DiscoverResult(P2MError status)
	{
		this(status, null, null);
	}

	public DiscoverResult(P2MError status, Map<Integer, IP2MResourceDesc> resources, Set<Integer> instances)
	{
		Objects.requireNonNull(status);
		if (status.isSuccess())
		{
			Objects.requireNonNull(resources);
			Objects.requireNonNull(instances);
		}
		this.status = status;
		this.resources = resources;
		this.instances = instances;
	}

	/**
	 * Returns a read-only view, so callers cannot change the stored set through it; changes made
	 * to the set that was passed in still show through.
	 */
	public Set<Integer> getInstances()
	{
		return Collections.unmodifiableSet(instances);
	}

	/**
	 * Read-only view of the stored map, built the same way as getInstances.
	 */
	public Map<Integer, IP2MResourceDesc> getResources()
	{
		return Collections.unmodifiableMap(resources);
	}

	public P2MError getStatus()
	{
		return status;
	}
}
