/*
 * Stores rule instances like its parent storage operations, but lower-cases resource 5 first on
 * both create and write, so stored values of that resource share one letter case.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.StorageMultiInstanceOperationsMutable;
import com.dallenia.p2m.plugin.framework.IP2MApi;

import java.util.Locale;

class LowerCaseValueOperations extends StorageMultiInstanceOperationsMutable {
	public LowerCaseValueOperations(IP2MApi api) {
		super(api);
	}
	
	@Override
	public CreateResult onInstCreated(P2MUri uri, P2MObjInstanceValue value) {
		return super.onInstCreated(uri, lowerCaseValue(value));
	}

	@Override
	public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue value) {
		return super.onWriteInst(uri, lowerCaseValue(value));
	}
	
	private static P2MObjInstanceValue lowerCaseValue(P2MObjInstanceValue instanceValue) {
		/*
		 * Lower case the uuid resource (5)
		 */
		P2MValue uuid = instanceValue.resources.get(5);
		// Instances without resource 5 pass through untouched, and getOrElse supplies an empty
		// string as fallback. The instance is changed in place and returned. Locale.US keeps the
		// result independent of the device locale, where for example a Turkish locale maps 'I' to
		// a dotless i.
		if(uuid != null) {
			instanceValue.resources.put(5, new P2MValue(uuid.getOrElse("").toLowerCase(Locale.US)));
		}
		return instanceValue;
	}
}
