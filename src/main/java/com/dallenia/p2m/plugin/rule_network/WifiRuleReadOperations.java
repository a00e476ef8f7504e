/*
 * Handles a read request on a rule resource by returning the plugin's status for the instance ID
 * in the URI.
 */
package com.dallenia.p2m.plugin.rule_network;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class WifiRuleReadOperations extends P2MDefaultResourceOperations {
    final RuleNetworkPlugin plugin;

    WifiRuleReadOperations(final RuleNetworkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MValue> onRead(final P2MUri uri) {
        // The rest of the URI beyond the instance ID is not used; the plugin's readStatus builds
        // the result.
        return plugin.readStatus(uri.getInstanceId());
    }
}
