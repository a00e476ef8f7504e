/*
 * Serves reads and writes of a whole object instance by passing the object and instance ids from
 * the request URI straight to the plugin API's storage. A read always reports content together
 * with whatever storage returns. A write turns the API's boolean result into a changed or an
 * internal-error status.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IP2MApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ApiImmutableObjectOperations implements IP2MImmutableObjectOperations {

    private final IP2MApi api;

    /**
     * Keyed by each resource descriptor's id, so a later resource with the same id replaces the
     * earlier entry.
     */
    private final Map<Integer, IP2MResource> resources = new HashMap<Integer, IP2MResource>();

    ApiImmutableObjectOperations(IP2MApi api, List<? extends IP2MResource> resources) {
        this.api = api;

        for (IP2MResource resource : resources) {
            this.resources.put(resource.getDesc().getId(), resource);
        }
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
        return new ReadResult<P2MObjInstanceValue>(P2MError.P2M_205_CONTENT, api.readFromStorage(
            uri.getObjectId(), uri.getInstanceId()));
    }

    @Override
    public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue objInst) {
        return api.writeToStorage(uri.getObjectId(), uri.getInstanceId(), objInst) ? P2MError.P2M_204_CHANGED
                : P2MError.P2M_500_INTERNAL_SERVER_ERROR;
    }
}
