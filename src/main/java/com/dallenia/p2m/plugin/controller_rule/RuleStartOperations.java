/*
 * Start resource handler: enables the instance's workflow and passes a null sender, so the plugin
 * treats the request as server-triggered.
 */
package com.dallenia.p2m.plugin.controller_rule;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class RuleStartOperations extends P2MDefaultResourceOperations {

    final RuleControllerPlugin plugin;

    RuleStartOperations(RuleControllerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public P2MError onExec(P2MUri uri, P2MValue data) {
        return plugin.enableWorkflow(uri.getInstanceId(), null);
    }

}
