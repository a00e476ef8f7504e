/*
 * Serves an object whose instances can be created and deleted, keeping a sorted in-memory set of
 * instance ids in step with user callbacks. The set is loaded from storage at construction. A
 * create reserves its id before the callback and releases it on failure. A delete removes its id
 * before the callback, then restores it or reloads the set on failure. Each callback is wrapped so
 * that a Throwable is logged and reported as an internal server error.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

final class MutableObjectHandler implements IP2MObjectOperations {

    private static final String TAG = "P2MMutableObjectFactory";

    private final int objectId;

    private final IP2MMutableObjectOperations operations;

    /**
     * A TreeSet keeps the ids in ascending order, so getInstances iterates them sorted.
     */
    private final Set<Integer> instances = new TreeSet<Integer>();

    private final IP2MApi api;

    MutableObjectHandler(IP2MApi api, int objectId, IP2MMutableObjectOperations operations) {
        Objects.requireNonNull(api, "P2M API must not be null");
        // Both are checked first, so a null api or null operations fails before storage is
        // queried.
        this.operations = Objects.requireNonNull(operations, "Operations must not be null");

        Set<Integer> idSet = P2MMutableObjectFactory.queryInstanceIds(objectId, api);
        // A null id set from storage leaves the object with no instances.
        if (idSet != null) {
            for (Integer id : idSet) {
                instances.add(id);
            }
        }

        this.objectId = objectId;
        this.api = api;

    }

    @Override
    public Set<Integer> getInstances() {
        // A read-only view of the live set, so later creates and deletes show through it.
        return Collections.unmodifiableSet(instances);
    }

    @Override
    public CreateResult onCreateInst(P2MUri uri, P2MObjInstanceValue objInst) {
        CreateResult result = null;

        // A URI without an instance id, or a duplicate id, is a bad request; for example, creating
        // instance 3 while 3 is held returns 400 without calling the callback.
        if (!uri.isInstanceSet() || instances.contains(uri.getInstanceId())) {
            Logger.e(TAG, "Instance not specified or already exists, uri: " + uri);
            result = new CreateResult(P2MError.P2M_400_BAD_REQUEST);
        } else if (!this.instances.add(uri.getInstanceId())) {
            Logger.e(TAG, "Cannot add to set, instanceId: " + uri.getInstanceId());

            result = new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        } else {
            // The id is reserved before the callback runs and released again if the callback
            // throws or reports a non-success result.
            try {
                result = this.operations.onInstCreated(uri, objInst);
                // A non-success status releases the reserved id so the same instance can be
                // created later; a null result throws here and is handled by the catch below.
                if (!result.getStatus().isSuccess()) {
                    instances.remove(uri.getInstanceId());
                }
            } catch (Throwable exception) {
                Logger.e(TAG, exception);
                boolean success = this.instances.remove(uri.getInstanceId());
                if (!success) {
                    Logger.e(TAG, "Added instance but onCreateInst is erroneous! InstanceId: "
                            + uri.getInstanceId());
                }
                result = new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
            }
        }

        return result;
    }

    @Override
    public P2MError onDeleteInst(P2MUri uri) {
        P2MError result;

        if (!uri.isInstanceSet() || !instances.contains(uri.getInstanceId())) {
            Logger.e(TAG, "Instance not specified or does not exist, uri: " + uri);
            result = P2MError.P2M_400_BAD_REQUEST;
        } else {
            int id = uri.getInstanceId();
            // The id leaves the set before the callback runs; a non-success result adds it back.
            instances.remove(id);
            try {
                result = operations.onInstDeleted(uri);
                if (!result.isSuccess()) {
                    instances.add(id);
                }
            } catch (Throwable exception) {
                Logger.e(TAG, exception);
                // Resynchronize the instance set from storage
                instances.clear();
                // After a throw it is unknown whether the instance still exists, so the set is
                // rebuilt from what storage reports for this object.
                instances.addAll(P2MMutableObjectFactory.queryInstanceIds(objectId, api));
                result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
        }
        return result;
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
        ReadResult<P2MObjInstanceValue> result;

        try {
            // Read and write do not check the id against the instance set before calling back.
            result = this.operations.onReadInst(uri);
        } catch (Throwable exception) {
            Logger.e(TAG, exception);
            result = new ReadResult<P2MObjInstanceValue>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }

        return result;
    }

    @Override
    public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue objInst) {
        P2MError result;
        try {
            result = operations.onWriteInst(uri, objInst);
        } catch (Throwable exception) {
            Logger.e(TAG, exception);
            result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
        return result;
    }
}
