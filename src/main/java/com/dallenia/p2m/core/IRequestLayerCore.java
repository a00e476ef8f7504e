/*
 * Executes a URI with a value and reports the outcome as a P2M error.
 */
package com.dallenia.p2m.core;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

public interface IRequestLayerCore
{
	public P2MError executeUri(P2MUri uri ,P2MValue value);
}
