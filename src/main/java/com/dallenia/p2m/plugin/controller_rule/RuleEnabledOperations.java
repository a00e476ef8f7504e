/*
 * Read handler for the Enabled resource of object 35; it answers 205 with the engine's current
 * enabled state for the instance in the URI, and nothing is stored.
 */
package com.dallenia.p2m.plugin.controller_rule;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class RuleEnabledOperations extends P2MDefaultResourceOperations {

    final RuleControllerPlugin plugin;

    RuleEnabledOperations(RuleControllerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MValue> onRead(P2MUri uri) {
        return new ReadResult<>(P2MError.P2M_205_CONTENT, new P2MValue(plugin.isEnabled(uri.getInstanceId())));
    }

}
