/*
 * Stored instance handling for object 35 that adds the live Enabled value on reads and refuses to
 * delete instances whose workflow is enabled.
 */
package com.dallenia.p2m.plugin.controller_rule;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.StorageMultiInstanceOperationsMutable;

final class RuleInstanceOperations extends StorageMultiInstanceOperationsMutable {

    final RuleControllerPlugin plugin;

    public RuleInstanceOperations(RuleControllerPlugin plugin) {
        super(plugin.p2mApi());
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
        // Stored values come from the base class; resource 5 is then put in only when that read
        // succeeded, replacing any entry already under that key.
        ReadResult<P2MObjInstanceValue> result = super.onReadInst(uri);
        // resource 5 is "Enabled"
        if(result.getStatus().isSuccess())
            result.getValue().resources.put(5, new P2MValue(plugin.isEnabled(uri.getInstanceId())));
        return result;
    }

    @Override
    public P2MError onInstDeleted(P2MUri uri) {
        // An enabled instance answers 405 and is kept; Stop must disable it before it can be
        // deleted.
        if(plugin.isEnabled(uri.getInstanceId())) {
            plugin.pluginLog().w(RuleControllerPlugin.TAG, "Instance " + uri + " is currently used, could not be deleted.");
            return P2MError.P2M_405_METHOD_NOT_ALLOWED;
        }
        else
            return super.onInstDeleted(uri);
    }

}
