/*
 * Exposes the geo rule to the rule framework by forwarding id, state and enable or disable
 * requests to the owning GeoPlugin.
 */
package com.dallenia.p2m.plugin.rule_geo;

import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;

class GeoRulePluginAPI extends AbstractRulePluginAPI {
    final GeoPlugin plugin;

    GeoRulePluginAPI(GeoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int getRuleId() {
        return GeoConstants.RULE_ID;
    }

    @Override
    public RuleState getRuleState(int instanceId) {
        // Reports RULE_DISABLED both for unknown instances and for known instances that have no
        // recorded state.
        RuleState state = RuleState.RULE_DISABLED;
        if (plugin.geoRuleObject.hasInstance(instanceId)) {
            state = plugin.geoRuleObject.getRuleStates().get(instanceId);
            if(state == null) {
                state = RuleState.RULE_DISABLED;
            }
        }
        return state;
    }

    @Override
    public void enableRule(int instanceId) {
        // Enable and disable both go through startRuleInstance and differ only in the flag.
        plugin.startRuleInstance(instanceId, true);
    }

    @Override
    public void disableRule(int instanceId) {
        plugin.startRuleInstance(instanceId, false);
    }
}
