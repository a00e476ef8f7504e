package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Instance-level callbacks of an object whose instances are fixed: read or write the instance named by uri.
 */
public interface IP2MImmutableObjectOperations
{
	public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri);

	public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue instanceValue);
}
