/*
 * Implements whole-instance read and write for the Application Info object by fanning out to each
 * resource's own operations. Read-only values come from AppInfoResourceOperations and stored
 * values from the handlers the factory created for the stored resources. Both directions use the
 * object that AppInfoPlugin builds in onInit, so they depend on onInit having run first.
 */
package com.dallenia.p2m.plugin.P2MApInfo;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

import java.util.Map;

/**
 * List of operations on object Application Info.
 * Implements onReadInst and onWriteInst methods which allow manipulating whole object instance
 */
class AppInfoObjectOperations implements IP2MImmutableObjectOperations {
    final AppInfoPlugin plugin;

    AppInfoObjectOperations(AppInfoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
        // The instance id from the request is reused in every per-resource URI built below.
        int INST_ID = uri.getInstanceId();

        Map<Integer, IP2MResource> resources = plugin.appObject.getResources();
        P2MObjInstanceValue ovr = new P2MObjInstanceValue();

        // Any failed resource read ends the loop and returns only that status, so a partial
        // instance is never returned; an empty resource map would yield 205 with no values.
        for (Map.Entry<Integer, IP2MResource> rsc : resources.entrySet()) {
            int resId = rsc.getKey();
            IP2MResource resource = rsc.getValue();
            P2MUri u = new P2MUri(AppInfoPlugin.OBJECT_ID, INST_ID, resId);
            ReadResult<P2MValue> result = resource.getOperations().onRead(u);
            P2MError status = result.getStatus();
            if ( !status.isSuccess() ) {
                plugin.pluginLog().w("AppInfo", "Could not read resource value at " + u
                        + ", error: " + status);
                return new ReadResult<>(status);
            }
            ovr.resources.put(resId, result.getValue());
        }
        return new ReadResult<>(P2MError.P2M_205_CONTENT, ovr);
    }

    /**
     * Writes each given resource through its own operations and stops at the first failure.
     */
    @Override
    public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue instanceData) {
        int INST_ID = uri.getInstanceId();

        final Map<Integer, IP2MResource> resources = plugin.appObject.getResources();
        // Resources written before a failure keep their new values, because nothing here undoes
        // earlier writes; an empty instance writes nothing and still reports 204 Changed.
        for (Map.Entry<Integer, P2MValue> rsc : instanceData.resources.entrySet()) {
            int resourceId = rsc.getKey();
            P2MValue value = rsc.getValue();
            IP2MResource resource = resources.get(resourceId);
            // A key with no matching resource in the object is rejected as 402 Bad Option.
            if (resource == null) {
                plugin.pluginLog().e(AppInfoPlugin.TAG, "onWriteInst, key "
                                + resourceId + " does not exist");
                return P2MError.P2M_402_BAD_OPTION;
            }
            P2MUri u = new P2MUri(AppInfoPlugin.OBJECT_ID, INST_ID, resourceId);
            P2MError status = resource.getOperations().onWrite(u, value);
            if ( !status.isSuccess() ) {
                plugin.pluginLog().w("AppInfo", "Could not write resource value at " + u
                        + ", error: " + status);
                return status;
            }
        }
        return P2MError.P2M_204_CHANGED;
    }

}
