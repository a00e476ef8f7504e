/*
 * Security Object callbacks that map instance create, read, write and delete onto the plugin's
 * IP2MApi storage and turn each storage result into a P2M status code. Deleting an instance also
 * asks the core dispatcher to cancel observations for the server ID stored in that instance, and
 * this happens before the stored data is removed.
 */
package com.dallenia.p2m.sdk.plugin.security;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MCore;

class SecurityObjectOperations implements IP2MMutableObjectOperations {
    final SecurityPlugin plugin;

    SecurityObjectOperations(SecurityPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CreateResult onInstCreated(P2MUri newUri, P2MObjInstanceValue newVal) {
        // A failed storage create becomes 500 and carries no URI; on success the requested URI is
        // echoed back with 201.
        if (!plugin.p2mApi().createInStorage(newUri.getObjectId(), newUri.getInstanceId(), newVal)) {
            return new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }

        return new CreateResult(P2MError.P2M_201_CREATED, newUri);
    }

    /**
     * Reads the instance's server ID and asks the dispatcher to cancel observations for that
     * server; with no stored server ID there is nothing to cancel, and it still reports
     * P2M_202_DELETED.
     */
    private P2MError clearObservations(int instanceId) {
        P2MError status = P2MError.P2M_202_DELETED;

        P2MValue v = plugin.p2mApi().readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_SERVER_ID);
        if (v.isEmpty()) {
            return status;
        }
        int serverId = v.asInteger();
        plugin.pluginLog().d("P2M_Security_Plugin", "Removing all observations for server: " + serverId);
        P2MCore.getInstance(plugin.p2mApi().getContext()).getDispatcher().cancelObservation(serverId);
        return status;
    }

    @Override
    public P2MError onInstDeleted(P2MUri delUri) {
        // Observations are cleared first because the server ID is read from the instance's stored
        // data, which deleteFromStorage removes.
        P2MError status = clearObservations(delUri.getInstanceId());
        if (status == P2MError.P2M_202_DELETED) {
            if (!plugin.p2mApi().deleteFromStorage(delUri.getObjectId(), delUri.getInstanceId())) {
                status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
        }
        return status;
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri readUri) {
        // Always reports 205 Content, whatever storage returns for the instance.
        P2MObjInstanceValue v = plugin.p2mApi().readFromStorage(readUri.getObjectId(), readUri.getInstanceId());
        return new ReadResult<>(P2MError.P2M_205_CONTENT, v);
    }

    @Override
    public P2MError onWriteInst(P2MUri writeUri, P2MObjInstanceValue newVal) {
        P2MError status = P2MError.P2M_204_CHANGED;
        if (!plugin.p2mApi().writeToStorage(writeUri.getObjectId(), writeUri.getInstanceId(), newVal)) {
            status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
        return status;
    }
}
