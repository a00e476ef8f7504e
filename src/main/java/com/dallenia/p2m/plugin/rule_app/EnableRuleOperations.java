/*
 * Handles execute on a rule instance by enabling the instance named in the URI through the
 * plugin's static helper and returning its status unchanged; args are ignored.
 */
package com.dallenia.p2m.plugin.rule_app;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class EnableRuleOperations extends P2MDefaultResourceOperations {
    final RuleAppPlugin plugin;

    EnableRuleOperations(RuleAppPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public P2MError onExec(P2MUri uri, P2MValue args) {
        return RuleAppPlugin.enableRuleAt(plugin, uri.getInstanceId());
    }
}
