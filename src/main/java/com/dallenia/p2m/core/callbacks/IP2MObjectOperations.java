/*
 * Callbacks an object supplies for its instances: listing instance ids, and reading, creating,
 * writing or deleting an instance addressed by URI. Each operation reports its outcome through a
 * status or a status-bearing result.
 */
package com.dallenia.p2m.core.callbacks;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

import java.util.Set;

public abstract interface IP2MObjectOperations
{
	public Set<Integer> getInstances();

	public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri);

	public CreateResult onCreateInst(P2MUri uri, P2MObjInstanceValue instanceValue);

	public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue instanceValue);

	public P2MError onDeleteInst(P2MUri uri);
}
