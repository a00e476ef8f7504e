/*
 * Implements instance create, delete, read and write for a mutable object. Each call goes to
 * IP2MApi storage, keyed by the uri's object id and instance id, and boolean results become
 * P2MError codes. Creation returns 201 with the same uri on success, delete gives 202 and write
 * gives 204. Any false result gives 500.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.util.Logger;

/**
 * Default implementation of IP2MMutableObjectOperations backed by the {@link IP2MApi} storage
 */
public class StorageMultiInstanceOperationsMutable implements IP2MMutableObjectOperations {

    private final IP2MApi api;

    public StorageMultiInstanceOperationsMutable(IP2MApi api) {
        this.api = api;
    }

    @Override
    public CreateResult onInstCreated(P2MUri uri, P2MObjInstanceValue instance) {
        // Only creation catches failures. Any Throwable from storage is logged and reported as
        // 500, while delete, read and write let exceptions reach the caller.
        try {
            return api.createInStorage(uri.getObjectId(), uri.getInstanceId(), instance) ?
                    new CreateResult(P2MError.P2M_201_CREATED, uri) :
                    new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        } catch (Throwable e) {
            Logger.e(P2MMutableObjectFactory.TAG, e);
            return new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public P2MError onInstDeleted(P2MUri uri) {
        return api.deleteFromStorage(uri.getObjectId(), uri.getInstanceId()) ?
                P2MError.P2M_202_DELETED :
                P2MError.P2M_500_INTERNAL_SERVER_ERROR;
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
        // Reports 205 every time and wraps whatever readFromStorage returns.
        return new ReadResult<>(P2MError.P2M_205_CONTENT, api.readFromStorage(uri.getObjectId(), uri.getInstanceId()));
    }

    @Override
    public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue instance) {
        return api.writeToStorage(uri.getObjectId(), uri.getInstanceId(), instance) ?
                P2MError.P2M_204_CHANGED :
                P2MError.P2M_500_INTERNAL_SERVER_ERROR;
    }

}
