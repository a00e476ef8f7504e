/*
 * Reads and writes an integer setting of a rule instance, stored under the key (32, instance id,
 * 2); a read returns 205 with whatever storage holds.
 */
package com.dallenia.p2m.plugin.rule_app;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class RuleIntegerResource extends P2MDefaultResourceOperations {
    final RuleAppPlugin plugin;

    RuleIntegerResource(RuleAppPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MValue> onRead(P2MUri uri) {
        P2MValue result = plugin.p2mApi().readFromStorage(32, uri.getInstanceId(), 2);
        return new ReadResult<>(P2MError.P2M_205_CONTENT, result);
    }

    @Override
    public P2MError onWrite(P2MUri uri, P2MValue newValue) {
        // Values below 1 are rejected with 400 before anything is stored; for example 0 or -5 fail
        // while 1 is written.
        if (newValue.asInteger() < 1)
            return P2MError.P2M_400_BAD_REQUEST;
        // A failed storage write maps to 500; success reports 204.
        if (!plugin.p2mApi().writeToStorage(32, uri.getInstanceId(), 2, newValue))
            return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        return P2MError.P2M_204_CHANGED;
    }
}
