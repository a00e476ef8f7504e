package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Instance-level callbacks of an object whose instances are created and deleted as well.
 */
public interface IP2MMutableObjectOperations extends IP2MImmutableObjectOperations
{
	public CreateResult onInstCreated(P2MUri uri, P2MObjInstanceValue instanceValue);

	public P2MError onInstDeleted(P2MUri uri);
}
