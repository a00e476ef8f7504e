/*
 * Executor API for object 35 that routes Start and Stop requests to the plugin and forwards the
 * caller's sender; the plugin treats a null sender as server-triggered.
 */
package com.dallenia.p2m.plugin.controller_rule;

import com.dallenia.p2m.core.IP2MExecutorPluginAPI;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

class RuleControllerExecutor implements IP2MExecutorPluginAPI {

    final RuleControllerPlugin plugin;

    RuleControllerExecutor(RuleControllerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int getObjectID() {
        // Rule Controller object
        return 35;
    }

    @Override
    public P2MError onExec(P2MUri uri, P2MValue data, String sender) {
        // The URI must name a resource of object 35; anything else, including resources other than
        // 3 and 4, throws instead of returning an error code.
        if(uri.getObjectId() != 35 || !uri.isResourceSet())
            throw new IllegalArgumentException("Invalid uri " + uri);
        P2MError result;
        // resource 3 is "Start", resource 4 is "Stop"
        if(uri.getResourceId() == 3)
            result = plugin.enableWorkflow(uri.getInstanceId(), sender);
        else if(uri.getResourceId() == 4)
            result = plugin.disableWorkflow(uri.getInstanceId(), sender);
        else
            throw new IllegalArgumentException("Invalid uri " + uri);
        return result;
    }

}
