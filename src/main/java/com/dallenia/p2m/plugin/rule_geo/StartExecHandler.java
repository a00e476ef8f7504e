/*
 * Executes the Start resource (id 0) of the Location object by calling GeoPlugin.startLocation and
 * returning its P2MError as the exec result; the URI and argument go unused.
 */
package com.dallenia.p2m.plugin.rule_geo;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class StartExecHandler extends P2MDefaultResourceOperations  {
	final LocationObjectDefinition definition;
	
	StartExecHandler(LocationObjectDefinition d) {
		definition = d;
	}
	
	@Override
	public P2MError onExec(P2MUri uri, P2MValue data) {
        return definition.geoPlugin.startLocation();
	}
}
