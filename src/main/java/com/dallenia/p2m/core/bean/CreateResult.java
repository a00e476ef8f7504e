/*
 * Immutable outcome of a create operation: a status plus the location of the created item, which
 * must be present on success and may be null otherwise.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.util.Objects;

public final class CreateResult
{
	private final P2MError status;
	private final P2MUri location;

	public CreateResult(P2MError status)
	{
		this(status, null);
	}

	/**
	 * Throws if status is null, or if status reports success while location is null.
	 */
	public CreateResult(P2MError status, P2MUri location)
	{
		Objects.requireNonNull(status);
		if (status.isSuccess())
		{
			Objects.requireNonNull(location);
		}
		this.status = status;
		this.location = location;
	}

	public P2MUri getLocation()
	{
		return location;
	}

	public P2MError getStatus()
	{
		return status;
	}
}
