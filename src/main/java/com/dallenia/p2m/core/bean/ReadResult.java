/*
 * Immutable status plus a typed value; construction rejects a null status, and also rejects a null
 * value when the status reports success.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.util.Objects;

public final class ReadResult<T>
{
	private final P2MError status;
	private final T value;

	/**
	 * Passes a null value, so only a status that is not success gets through the check.
	 */
	public ReadResult(P2MError status)
	{
		this(status, null);
	}

	public ReadResult(P2MError status, T value)
	{
		Objects.requireNonNull(status);
		if (status.isSuccess())
		{
			Objects.requireNonNull(value);
		}
		this.status = status;
		this.value = value;
	}

	public P2MError getStatus()
	{
		return status;
	}

	public T getValue()
	{
		return value;
	}
}
