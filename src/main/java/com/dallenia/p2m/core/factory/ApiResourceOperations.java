/*
 * Maps single-resource requests onto the plugin API's storage, using the object, instance and
 * resource ids taken from the URI, and always refuses execution with method-not-allowed.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IP2MApi;

class ApiResourceOperations implements IP2MResourceOperations {

    private final IP2MApi api;

    ApiResourceOperations(IP2MApi api) {
        this.api = api;
    }

    @Override
    public P2MError onExec(P2MUri uri, P2MValue execParams) {
        return P2MError.P2M_405_METHOD_NOT_ALLOWED;
    }

    @Override
    public ReadResult<P2MValue> onRead(P2MUri uri) {
        // The status is content whatever storage returns, so an absent value is still reported as
        // content rather than as an error.
        P2MValue value = api.readFromStorage(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId());
        return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT, value);
    }

    @Override
    public P2MError onWrite(P2MUri uri, P2MValue value) {
        // True from storage becomes changed and false becomes an internal server error.
        return api.writeToStorage(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId(), value) ? P2MError.P2M_204_CHANGED
                : P2MError.P2M_500_INTERNAL_SERVER_ERROR;
    }
}
