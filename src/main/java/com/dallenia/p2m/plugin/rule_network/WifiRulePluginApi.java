/*
 * Exposes the network rule to the generic rule API: it reports the rule ID, computes an instance's
 * state, and turns failed enable or disable statuses into exceptions.
 */
package com.dallenia.p2m.plugin.rule_network;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;

class WifiRulePluginApi extends AbstractRulePluginAPI {
    final RuleNetworkPlugin plugin;

    WifiRulePluginApi(final RuleNetworkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int getRuleId() {
        // The same 22 is used below as the object ID in readFromStorage.
        return 22;
    }

    @Override
    public RuleState getRuleState(final int instanceId) {
        // When Wi-Fi scanning is unavailable, every instance reports RULE_DISABLED, whatever its
        // stored state.
        if (!plugin.isWifiScanAvailable()) {
            return RuleState.RULE_DISABLED;
        }
        // The stored rule ID, such as wifi or mobile_state, tells isRuleActive which kind of
        // network rule to check.
        final String ruleID = plugin.p2mApi()
            .readFromStorage(22, instanceId, RuleNetworkPlugin.RESOURCE_RULE_ID.intValue())
            .asString();
        return RuleNetworkPlugin.isRuleActive(plugin, ruleID, instanceId)
            ? RuleState.RULE_ACTIVATED
            : RuleState.RULE_DEACTIVATED;
    }

    @Override
    public void enableRule(final int instanceId) {
        final P2MError status = RuleNetworkPlugin.applyRuleInstance(plugin, instanceId);
        // A failed status becomes a RuntimeException, unlike EnableRuleOperations, which returns
        // the status to its caller.
        if (!status.isSuccess()) {
            throw new RuntimeException("Failed to enable network rule at instance " + instanceId + ". Status: " +
                    status);
        }
    }

    @Override
    public void disableRule(final int instanceId) {
        final P2MError status = RuleNetworkPlugin.disableRuleInstance(plugin, instanceId);
        if (!status.isSuccess()) {
            throw new RuntimeException("Failed to disable network rule at instance " + instanceId + ". Status: " +
                    status);
        }
    }
}
