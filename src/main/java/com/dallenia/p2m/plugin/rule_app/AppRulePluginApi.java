/*
 * Adapts the app rule plugin to the generic rule API. State is derived from the plugin's saved
 * last active rule, and a failed enable or disable becomes a runtime exception.
 */
package com.dallenia.p2m.plugin.rule_app;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;

class AppRulePluginApi extends AbstractRulePluginAPI {
    final RuleAppPlugin plugin;

    AppRulePluginApi(RuleAppPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int getRuleId() {
        // Fixed rule id, the same 32 that the resource classes pass as the first storage argument.
        return 32;
    }

    @Override
    public RuleState getRuleState(int ruleInstanceId) {
        // Only the instance saved as last active reports activated; every other id reports
        // deactivated.
        return plugin.readLastActiveRule() == ruleInstanceId
                ? RuleState.RULE_ACTIVATED
                : RuleState.RULE_DEACTIVATED;
    }

    @Override
    public void enableRule(int ruleInstanceId) {
        // Unlike EnableRuleOperations, which returns the status to its caller, this path turns a
        // failed status into an exception.
        P2MError result = RuleAppPlugin.enableRuleAt(plugin, ruleInstanceId);
        if (!result.isSuccess()) {
            throw new RuntimeException("Failed to enable app rule at instance " + ruleInstanceId +
                    ". Status: " + result);
        }
    }

    @Override
    public void disableRule(int ruleInstanceId) {
        P2MError delError = plugin.disableRule(ruleInstanceId);
        if (!delError.isSuccess()) {
            throw new RuntimeException("Failed to disable app rule at instance " + ruleInstanceId +
                    ". Status: " + delError);
        }
    }
}
