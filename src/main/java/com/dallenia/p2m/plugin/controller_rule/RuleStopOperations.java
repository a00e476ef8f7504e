/*
 * Stop resource handler: disables the instance's workflow with a null sender, which the plugin
 * records as server-triggered.
 */
package com.dallenia.p2m.plugin.controller_rule;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class RuleStopOperations extends P2MDefaultResourceOperations {

    final RuleControllerPlugin plugin;

    RuleStopOperations(RuleControllerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public P2MError onExec(P2MUri uri, P2MValue data) {
        return plugin.disableWorkflow(uri.getInstanceId(), null);
    }

}
