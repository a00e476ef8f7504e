package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Resource-level callbacks: read, write or execute the resource named by uri.
 */
public interface IP2MResourceOperations
{
	public ReadResult<P2MValue> onRead(P2MUri uri);

	public P2MError onWrite(P2MUri uri, P2MValue value);

	public P2MError onExec(P2MUri uri, P2MValue value);
}
