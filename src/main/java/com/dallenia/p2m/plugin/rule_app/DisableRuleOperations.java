/*
 * Handles execute on a rule instance by disabling the instance named in the URI through the plugin
 * and returning the plugin's status unchanged; args are ignored.
 */
package com.dallenia.p2m.plugin.rule_app;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class DisableRuleOperations extends P2MDefaultResourceOperations {
    final RuleAppPlugin plugin;

    DisableRuleOperations(RuleAppPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public P2MError onExec(P2MUri uri, P2MValue args) {
        return plugin.disableRule(uri.getInstanceId());
    }
}
