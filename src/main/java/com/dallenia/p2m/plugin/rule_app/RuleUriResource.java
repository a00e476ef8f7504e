/*
 * Reads and writes a rule instance's command URI under the storage key (32, instance id, 1),
 * checking that a non-empty value parses as a P2MUri before it is stored.
 */
package com.dallenia.p2m.plugin.rule_app;

import android.text.TextUtils;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class RuleUriResource extends P2MDefaultResourceOperations {
    final RuleAppPlugin plugin;

    RuleUriResource(RuleAppPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MValue> onRead(P2MUri uri) {
        P2MValue result = plugin.p2mApi().readFromStorage(32, uri.getInstanceId(), 1);
        return new ReadResult<>(P2MError.P2M_205_CONTENT, result);
    }

    @Override
    public P2MError onWrite(P2MUri uri, P2MValue newRuleUri) {
        P2MError result = P2MError.P2M_204_CHANGED;
        // A null or empty string reports 204 but writes nothing, so the previously stored URI
        // stays in place.
        if (TextUtils.isEmpty(newRuleUri.asString())) {
            result = P2MError.P2M_204_CHANGED;
        } else {
            try {
                // Parsing is only a validity check; the parsed result is discarded and the
                // original string value is stored.
                P2MUri.fromString(newRuleUri.asString());
            } catch (IllegalArgumentException ex) {
                plugin.pluginLog().e("RuleApp", "", ex);
                // A parse failure is logged and answered with 400, leaving storage untouched.
                return P2MError.P2M_400_BAD_REQUEST;
            }

            // Only a parsed URI reaches storage; a failed write turns the result into 500.
            if (!plugin.p2mApi().writeToStorage(32, uri.getInstanceId(), 1, newRuleUri))
                result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
        return result;
    }
}
