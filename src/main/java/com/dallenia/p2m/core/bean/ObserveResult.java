/*
 * Pairs a read result with the observation record made for it. The status-only constructor builds
 * a failed read with no value and leaves the record null.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MError;

public final class ObserveResult<T>
{
	private final ReadResult<T> readResult;
	private final ObservableResource observableResource;

	public ObserveResult(ReadResult<T> readResult, ObservableResource observableResource)
	{
		this.readResult = readResult;
		this.observableResource = observableResource;
	}

	public ObserveResult(P2MError status)
	{
		readResult = new ReadResult<T>(status);
		observableResource = null;
	}

	public ObservableResource getObservableResource()
	{
		return observableResource;
	}

	public ReadResult<T> getReadResult()
	{
		return readResult;
	}
}
