/*
 * Handles an execute request on a rule resource by passing the instance ID from the URI to the
 * plugin's disable routine and returning its status.
 */
package com.dallenia.p2m.plugin.rule_network;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class DisableRuleOperations extends P2MDefaultResourceOperations {
    final RuleNetworkPlugin plugin;

    DisableRuleOperations(final RuleNetworkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public P2MError onExec(final P2MUri uri, final P2MValue value) {
        // The value argument is ignored, so only the instance in the URI decides which rule is
        // disabled.
        return RuleNetworkPlugin.disableRuleInstance(plugin, uri.getInstanceId());
    }
}
