/*
 * Holds the registered objects and routes read, write, execute, create, delete and discover
 * requests to their plugin operations, turning lookups and permission checks into P2M status
 * codes. Lookups go object, then instance, then resource, and a missing one fails with 404 before
 * any plugin call. Observation bookkeeping goes to one ObserveService built in the constructor
 * over a database-backed registry; writeInstance and the observe, cancel, notify and filter
 * methods call into it. executeAtomic runs a request list through a RequestDispatcher and, on the
 * first failure, replays undo requests captured beforehand in reverse order.
 */
package com.dallenia.p2m.sdk.core;

import static com.dallenia.p2m.core.def.P2MError.P2M_204_CHANGED;
import static com.dallenia.p2m.core.def.P2MError.P2M_205_CONTENT;
import static com.dallenia.p2m.core.def.P2MError.P2M_400_BAD_REQUEST;
import static com.dallenia.p2m.core.def.P2MError.P2M_402_BAD_OPTION;
import static com.dallenia.p2m.core.def.P2MError.P2M_404_NOT_FOUND;
import static com.dallenia.p2m.core.def.P2MError.P2M_405_METHOD_NOT_ALLOWED;
import static com.dallenia.p2m.core.def.P2MError.P2M_500_INTERNAL_SERVER_ERROR;
import static com.dallenia.p2m.core.def.P2MError.P2M_501_NOT_IMPLEMENTED;

import android.content.Context;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.DiscoverResult;
import com.dallenia.p2m.core.bean.ObservableResource;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.optional.Option;
import com.dallenia.p2m.sdk.core.request.Request;
import com.dallenia.p2m.sdk.core.request.RequestDispatcher;
import com.dallenia.p2m.sdk.core.request.Response;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class P2MObjectManager {

    private static final String OBJECTS_LOG_TAG = "P2M_Objects";
    /**
     * Kept sorted by ascending id through ObjectIdComparator. A second object whose id is already
     * present counts as a duplicate and is not added.
     */
    private Set<IP2MObject> objects = new TreeSet<>(new ObjectIdComparator(this));
    private final ObserveService observeRegistry;

    /**
     * Builds the registry over the given database and passes it, together with this manager and
     * the server state, to the observe service that the other methods use.
     */
    public P2MObjectManager(final Context context, DummyServerState serverState,
                            SQLiteDatabase database) {
        ObserveRegistry registry = new ObserveRegistry(database);
        observeRegistry = new ObserveService(this, serverState, registry);
    }

    public void clearObservers() {
        observeRegistry.scheduleMaintenance();
    }

    /**
     * Returns false and leaves the set unchanged when an object with the same id is already
     * registered, because the set compares by id only.
     */
    public boolean addObject(final IP2MObject object) {
        return objects.add(object);
    }

    /**
     * Linear scan in ascending id order; returns null when no object has the id.
     */
    public IP2MObject findObject(final int objectId) {
        for (IP2MObject object : objects) {
            if (object.getId() == objectId) {
                return object;
            }
        }
        return null;
    }

    /**
     * Read-only view backed by the live set, so objects added later appear in it; iteration
     * follows ascending id order.
     */
    public Set<IP2MObject> getObjects() {
        return Collections.unmodifiableSet(objects);
    }

    public void startObserveInstance(int objectId, int instanceId) {
        observeRegistry.removeObjectObservables(objectId, instanceId);
    }

    public void startObserveResources(int objectId, int instanceId, Set<Integer> resources) {
        observeRegistry.removeResourceObservables(objectId, instanceId, resources);
    }

    /**
     * An IllegalArgumentException from the service is read as a duplicate token and answered with
     * 400. Otherwise the result is 205 with an ObservableResource echoing the server, URI and
     * token.
     */
    public ReadResult<ObservableResource> observe(int serverSSID, P2MUri uri, String token) {
        try {
            observeRegistry.addObservable(uri, serverSSID, token);
        } catch (IllegalArgumentException e) {
            Logger.e(OBJECTS_LOG_TAG, "Server sent duplicate token for observe: " + e);
            return new ReadResult<>(P2M_400_BAD_REQUEST);
        }
        return new ReadResult<>(P2M_205_CONTENT, new ObservableResource(serverSSID, uri, token, 0));
    }

    /**
     * An empty URI option is passed, so the token is not narrowed to any URI. An
     * IllegalArgumentException is only logged, and the caller gets no error.
     */
    public void cancelObserve(int serverId, String token) {
        try {
            observeRegistry.removeObservablesByTokenAsync(serverId, token, Option.<P2MUri>none());
        } catch (IllegalArgumentException e) {
            Logger.e(OBJECTS_LOG_TAG, "Observe cancellation error: " + e);
        }
    }

    /**
     * Any exception from the service, not only argument errors, is logged and swallowed.
     */
    public void cancelObservation(int serverId) {
        try {
            observeRegistry.removeServerObservables(serverId);
        } catch (Exception e) {
            Logger.e(OBJECTS_LOG_TAG, "Observe cancellation error: " + e);
        }
    }

    /**
     * With a token, the token path is used and narrowed to this URI; without one, the URI and
     * server alone select the observation. An IllegalArgumentException maps to 402, and normal
     * completion gives 204.
     */
    public P2MError notifyChanged(P2MUri uri, int serverId, Option<String> token) {
        P2MError error;
        try {
            if (token.isDefined()) {
                observeRegistry.removeObservablesByTokenAsync(serverId, token.get(),
                                                             Option.of(uri));
            } else {
                observeRegistry.removeObservable(uri, serverId);
            }
            error = P2M_204_CHANGED;
        } catch (IllegalArgumentException e) {
            error = P2M_402_BAD_OPTION;
        }
        return error;
    }

    /**
     * Unpacks the reference into plain ids, so writeResourceValue repeats the full lookup and
     * permission checks.
     */
    public P2MError writeResource(ResourceRef ref, P2MValue value, int serverId) {
        return writeResourceValue(ref.object.getId(), ref.instanceId, ref.resource.getDesc().getId(),
                                  value, serverId);
    }

    /**
     * Returns 404 when no object has the id, otherwise 205 with a reference to it.
     */
    public ReadResult<ObjectRef> findObjectRef(int objectId) {
        IP2MObject object = findObject(objectId);

        if (object == null) {
            return new ReadResult<>(P2MError.P2M_404_NOT_FOUND);
        } else {
            return new ReadResult<>(P2M_205_CONTENT, new ObjectRef(object));
        }
    }

    /**
     * Whether the instance exists comes from the plugin's current instance set, so the answer
     * reflects plugin state at call time.
     */
    public ReadResult<ObjectInstanceRef> findInstanceRef(int objectId, int instance) {
        IP2MObject object = findObject(objectId);

        if (object == null) {
            return new ReadResult<>(P2M_404_NOT_FOUND);
        }
        Set<Integer> instances = object.getOperations().getInstances();
        if (!instances.contains(instance)) {
            return new ReadResult<>(P2M_404_NOT_FOUND);
        }

        ObjectInstanceRef filtered = new ObjectInstanceRef(object, instance);
        return new ReadResult<>(P2M_205_CONTENT, filtered);
    }

    /**
     * The resource is looked up in the object's resource map, which belongs to the object rather
     * than the instance. The instance and the resource are checked separately, and each missing
     * one gives 404.
     */
    public ReadResult<ResourceRef> findResourceRef(int objectId, int instanceId, int resourceId) {
        IP2MObject object = findObject(objectId);

        if (object == null) {
            return new ReadResult<>(P2M_404_NOT_FOUND);
        } else {
            Set<Integer> instances = object.getOperations().getInstances();
            if (!instances.contains(instanceId)) {
                return new ReadResult<>(P2M_404_NOT_FOUND);
            }

            IP2MResource resource = object.getResources().get(resourceId);
            if (resource == null) {
                return new ReadResult<>(P2M_404_NOT_FOUND);
            } else {
                return new ReadResult<>(P2M_205_CONTENT,
                                        new ResourceRef(object, instanceId, resource));
            }
        }
    }

    /**
     * A failed lookup's status is copied into a result with no value, so the caller sees the same
     * code.
     */
    public ReadResult<P2MObjectValue> readObjectValue(int objectId) {
        ReadResult<ObjectRef> objectRefResult = findObjectRef(objectId);
        if (!objectRefResult.getStatus().isSuccess()) {
            return new ReadResult<>(objectRefResult.getStatus());
        } else {
            return readObjectValue(objectRefResult.getValue());
        }
    }

    /**
     * Reads the instances the plugin reports, in set order. The first failing instance ends the
     * whole read with its status, and the instances already collected are dropped.
     */
    public ReadResult<P2MObjectValue> readObjectValue(ObjectRef ref) {
        P2MObjectValue value = new P2MObjectValue();
        for (int instanceId : ref.object.getOperations().getInstances()) {
            ReadResult<P2MObjInstanceValue> instanceValue = readInstance(ref.object, instanceId);
            if (!instanceValue.getStatus().isSuccess()) {
                return new ReadResult<>(instanceValue.getStatus());
            }
            value.instances.put(instanceId, instanceValue.getValue());
        }
        return new ReadResult<>(P2M_205_CONTENT, value);
    }

    public ReadResult<P2MObjInstanceValue> readInstanceValue(int objectId, int instanceId) {
        ReadResult<ObjectInstanceRef> instanceRefResult = findInstanceRef(objectId, instanceId);

        if (!instanceRefResult.getStatus().isSuccess()) {
            return new ReadResult<>(instanceRefResult.getStatus());
        } else {
            return readInstanceValue(instanceRefResult.getValue());
        }
    }

    public ReadResult<P2MObjInstanceValue> readInstanceValue(ObjectInstanceRef ref) {
        return readInstance(ref.object, ref.instanceId);
    }

    /**
     * A null from the plugin's onReadInst becomes 500, so callers never get a null result.
     */
    private ReadResult<P2MObjInstanceValue> readInstance(IP2MObject object, int instanceId) {
        P2MUri uri = new P2MUri(object.getId(), instanceId);
        ReadResult<P2MObjInstanceValue> result = object.getOperations().onReadInst(uri);
        if (result == null) {
            Logger.w(OBJECTS_LOG_TAG, "Plugin returned null to readInstance " + uri);
            result = new ReadResult<P2MObjInstanceValue>(
                    P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }
        return result;
    }

    /**
     * Checks every key of the incoming value before the plugin is called, so one bad key rejects
     * the whole write with nothing applied. An unknown resource gives 402; a read-only or
     * NONE-typed resource gives 405. Example: writing resources 1 and 99 when the object has no
     * resource 99 returns 402 even if 1 is writable.
     */
    public P2MError writeInstance(ObjectInstanceRef ref, P2MObjInstanceValue value, int serverId) {
        Map<Integer, IP2MResource> resources = ref.object.getResources();
        for (Map.Entry<Integer, ?> pair : value.resources.entrySet()) {
            if (!resources.containsKey(pair.getKey())) {
                Logger.w(OBJECTS_LOG_TAG, "writeInstance() Not found resource /"
                                          + ref.object.getId()
                                          + "//"
                                          + pair.getKey());
                return P2M_402_BAD_OPTION;
            }

            IP2MResourceDesc resourceDesc = resources.get(pair.getKey()).getDesc();
            if (!resourceDesc.isWritable() || resourceDesc.getType() == P2MType.NONE) {
                Logger.w(OBJECTS_LOG_TAG,
                         "writeInstance() Resource not writable or type NONE. Uri: /"
                         + ref.object.getId() + "//" + pair.getKey());
                return P2M_405_METHOD_NOT_ALLOWED;
            }
        }

        P2MUri uri = new P2MUri(ref.object.getId(), ref.instanceId);
        final P2MError error = ref.object.getOperations().onWriteInst(uri, value);
        // Only after the plugin reports success are the written resource ids and the server id
        // passed to the observe service.
        if (error.isSuccess()) {
            observeRegistry.removeSelectedResourceObservables(ref.object.getId(),
                                                              ref.instanceId,
                                                              value.resources.keySet(),
                                                              serverId);
        }
        return error;
    }

    /**
     * The lookup's failure status is returned as is; otherwise the read goes through readResource
     * and its permission check.
     */
    public ReadResult<P2MValue> readResourceValue(int objectID, int instanceID, int resourceId) {
        ReadResult<ResourceRef> refResult = findResourceRef(objectID, instanceID, resourceId);
        if (!refResult.getStatus().isSuccess()) {
            return new ReadResult<>(refResult.getStatus());
        } else {
            return readResource(refResult.getValue());
        }
    }

    /**
     * Takes a reference directly, so it skips the lookup. A NONE-typed or unreadable resource gets
     * 405 before the plugin is asked; otherwise the plugin's onRead result is returned unchanged.
     */
    public ReadResult<P2MValue> readResource(ResourceRef ref) {
        P2MUri uri = new P2MUri(ref.object.getId(), ref.instanceId, ref.resource.getDesc().getId());
        if (ref.resource.getDesc().getType() == P2MType.NONE
            || !ref.resource.getDesc().isReadable()) {
            Logger.w(OBJECTS_LOG_TAG, "readResource() Resource not readable or type NONE "
                                      + uri);
            return new ReadResult<>(P2M_405_METHOD_NOT_ALLOWED);
        }
        return ref.resource.getOperations().onRead(uri);
    }

    /**
     * Checks run in order: lookup (404), then type and writability (405), then the plugin. Unlike
     * writeInstance, the registry is not called after the write.
     */
    public P2MError writeResourceValue(int objectId, int instanceId, int resourceId,
                                       P2MValue value, int serverId) {
        ReadResult<ResourceRef> refResult = findResourceRef(objectId, instanceId, resourceId);
        if (!refResult.getStatus().isSuccess()) {
            return refResult.getStatus();
        } else {
            ResourceRef ref = refResult.getValue();
            P2MUri uri = new P2MUri(ref.object.getId(), ref.instanceId,
                                    ref.resource.getDesc().getId());
            if (ref.resource.getDesc().getType() == P2MType.NONE
                || !ref.resource.getDesc().isWritable()) {
                Logger.w(OBJECTS_LOG_TAG, "writeResource() Resource not writable or type NONE. "
                                          + "Uri: " + uri);
                return P2M_405_METHOD_NOT_ALLOWED;
            }
            return ref.resource.getOperations().onWrite(uri, value);
        }
    }

    /**
     * Supports only object-level discovery: an instance or resource URI gets 501. A successful
     * result carries descriptors keyed by id and the plugin's instance set.
     */
    public DiscoverResult discover(P2MUri uri) {
        IP2MObject object = findObject(uri.getObjectId());

        if (object == null) {
            return new DiscoverResult(P2M_404_NOT_FOUND);
        }

        if (uri.isResourceSet() || uri.isInstanceSet()) {
            return new DiscoverResult(P2M_501_NOT_IMPLEMENTED);
        } else {
            return new DiscoverResult(P2M_205_CONTENT, getResourceDescs(object.getResources()),
                                      object.getOperations().getInstances());
        }
    }

    /**
     * Checks run in order: instance and resource must both be set (400), then object, instance and
     * resource must exist (404 each), then multi-resources are refused (400), then executability
     * is required (405). Any Throwable from the plugin, including Errors, becomes 500.
     */
    public P2MError executeObject(P2MUri uri, P2MValue value) {
        P2MError error;

        if (!uri.isInstanceSet() || !uri.isResourceSet()) {
            Logger.w(OBJECTS_LOG_TAG, "objectExecute() instance or resource not set. Uri: " + uri);
            error = P2M_400_BAD_REQUEST;
        } else {
            IP2MObject object = findObject(uri.getObjectId());
            if (object == null) {
                Logger.w(OBJECTS_LOG_TAG, "objectExecute() object not found. Object id: " +
                                          uri.getObjectId());
                error = P2M_404_NOT_FOUND;
            } else if (!object.getOperations().getInstances().contains(uri.getInstanceId())) {
                Logger.w(OBJECTS_LOG_TAG, "objectExecute() instance not found. Uri: " + uri);
                error = P2M_404_NOT_FOUND;
            } else if (!object.getResources().containsKey(uri.getResourceId())) {
                Logger.w(OBJECTS_LOG_TAG, "objectExecute() resource not found. Uri: " + uri);
                error = P2M_404_NOT_FOUND;
            } else {
                IP2MResource resource = object.getResources().get(uri.getResourceId());
                if (resource.getDesc().isMulti()) {
                    Logger.w(OBJECTS_LOG_TAG, "objectExecute() execute on multi resource not"
                                              + " allowed. Uri: " + uri);
                    error = P2M_400_BAD_REQUEST;
                } else if (!resource.getDesc().isExecutable()) {
                    Logger.w(OBJECTS_LOG_TAG, "objectExecute() resource is not executable."
                                              + " Uri: " + uri);
                    error = P2M_405_METHOD_NOT_ALLOWED;
                } else {
                    try {
                        error = resource.getOperations().onExec(uri, value);
                    } catch (Throwable e) {
                        Logger.e(OBJECTS_LOG_TAG, e);
                        error = P2M_500_INTERNAL_SERVER_ERROR;
                    }
                }
            }
        }
        return error;
    }

    /**
     * The object is passed in rather than looked up. When the URI has no instance id, one is
     * chosen with nextInstanceId; an id that already exists gives 400 without calling the plugin.
     */
    public CreateResult createInstance(P2MUri uri, IP2MObject object,
                                       P2MObjInstanceValue initialResources) {
        CreateResult result;
        if (!uri.isInstanceSet()) {
            uri = new P2MUri(uri.getObjectId(), nextInstanceId(object));
        }

        if (object.getOperations().getInstances().contains(uri.getInstanceId())) {
            Logger.w(OBJECTS_LOG_TAG, "objectCreate() Instance already exists, could not be"
                                      + " created. Uri: " + uri);
            result = new CreateResult(P2M_400_BAD_REQUEST);
        } else {
            result = object.getOperations().onCreateInst(uri, initialResources);
        }
        return result;
    }

    /**
     * Requires an instance URI with no resource (400 otherwise). The object and then the instance
     * must exist (404) before the plugin delete runs.
     */
    public P2MError deleteInstance(P2MUri uri) {
        P2MError error;

        if (!uri.isInstanceSet() || uri.isResourceSet()) {
            Logger.w(OBJECTS_LOG_TAG, "objectDelete() You should specify object and"
                                      + " instance id.");
            error = P2M_400_BAD_REQUEST;
        } else {
            IP2MObject object = findObject(uri.getObjectId());
            if (object == null) {
                Logger.w(OBJECTS_LOG_TAG, "objectDelete() Object not found. Uri: " + uri);
                error = P2M_404_NOT_FOUND;
            } else if (!object.getOperations().getInstances().contains(uri.getInstanceId())) {
                Logger.w(OBJECTS_LOG_TAG, "objectDelete() Instance not found, it could"
                                          + " not be deleted. Uri: " + uri);
                error = P2M_404_NOT_FOUND;
            } else {
                error = object.getOperations().onDeleteInst(uri);
            }
        }
        return error;
    }

    /**
     * Any exception while updating the stored range becomes 500; success gives 204.
     */
    public P2MError applyFilter(P2MUri uri, int serverId, AttributeRange range) {
        P2MError error;
        try {
            observeRegistry.updateObservable(serverId, uri, range);
            error = P2M_204_CHANGED;
        } catch (Exception e) {
            error = P2M_500_INTERNAL_SERVER_ERROR;
        }
        return error;
    }

    /**
     * An empty list dispatches nothing and returns 204.
     */
    public P2MError executeAtomic(List<Request> operations, int serverId) {
        Request undoRequest;
        RequestDispatcher dispatcher = new RequestDispatcher(this, serverId);
        List<Request> undoStack = new ArrayList<>(operations.size());
        P2MError err = P2M_204_CHANGED;

        for (Request request : operations) {
            // The undo is built before the request is sent, so the pre-read for DELETE and WRITE
            // sees the state before the change.
            undoRequest = createUndoOperation(request, dispatcher);
            Response response = dispatcher.dispatch(request);
            P2MError responseError = response.getError();
            if (!responseError.isSuccess()) {
                Logger.w(OBJECTS_LOG_TAG, "P2M Atomic operation failed, performing undo");
                err = responseError;
                break;
            } else {
                // Only successful requests get their undo stacked, and the failed request's undo
                // is dropped. Each undo takes the URI that the response reports.
                undoRequest.setUri(response.getUri());
                undoStack.add(undoRequest);
            }
        }

        // Undo requests are dispatched in the reverse of the order their originals succeeded. The
        // first undo failure replaces the error with 500, and the remaining undos are not tried.
        if (!err.isSuccess()) {
            Collections.reverse(undoStack);
            for (Request request : undoStack) {
                Response response = dispatcher.dispatch(request);
                if (!response.getError().isSuccess()) {
                    Logger.e(OBJECTS_LOG_TAG, "Undo failed! URI: " + request.getUri()
                            + ", method: " + request.getMethod());
                    err = P2M_500_INTERNAL_SERVER_ERROR;
                    break;
                }
            }
        }

        return err;
    }

    /**
     * Maps each method to its inverse: CREATE becomes DELETE, DELETE becomes CREATE with the
     * instance data read first, and WRITE becomes WRITE with the old value or instance read first.
     * Any other method throws IllegalArgumentException, and a failed pre-read throws
     * RuntimeException.
     */
    private Request createUndoOperation(Request op, RequestDispatcher dispatcher) {
        P2MUri uri = op.getUri();
        P2MMethod method = op.getMethod();

        Request undo;
        switch (method) {
            case CREATE:
                undo = new Request(uri, P2MMethod.DELETE);
                break;
            case DELETE:
                // perform read to get the whole instance data
                Response response = dispatcher.dispatch(new Request(uri, P2MMethod.READ));
                if (!response.getError().isSuccess()) {
                    throw new RuntimeException("Could not create undo operation for " + method
                                               + " at " + uri);
                }
                undo = new Request(uri, P2MMethod.CREATE);
                undo.setInstanceValue(response.getInstanceValue());
                break;
            case WRITE:
                // perform read to get old value
                response = dispatcher.dispatch(new Request(uri, P2MMethod.READ));
                if (!response.getError().isSuccess()) {
                    throw new RuntimeException("Could not read " + uri);
                }
                undo = new Request(uri, P2MMethod.WRITE);
                // A resource URI restores one value; an instance URI restores the whole instance.
                if (uri.isResourceSet()) {
                    undo.setValue(response.getValue());
                } else {
                    undo.setInstanceValue(response.getInstanceValue());
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported method " + method);
        }

        return undo;
    }

    /**
     * Starts after the largest id when the set is a SortedSet, or at the set size otherwise, then
     * skips ids already in use. Examples: an empty set gives 0; sorted {0,1,4} gives 5; unsorted
     * {0,1,4} starts at 3, which is free, so 3.
     */
    private static int nextInstanceId(IP2MObject object) {
        Set<Integer> ids = object.getOperations().getInstances();
        int size = ids.size();
        int id = -1;
        if (size > 0) {
            if (ids instanceof SortedSet) {
                id = ((SortedSet<Integer>) ids).last();
            } else {
                id = size - 1;
            }
        }
        ++id;
        while (ids.contains(id)) {
            ++id;
        }

        return id;
    }

    /**
     * Keyed by each descriptor's own id rather than the input map's key. If two descriptors share
     * an id, the one iterated later wins, and the HashMap keeps no order.
     */
    public static Map<Integer, IP2MResourceDesc> getResourceDescs(
            Map<Integer, IP2MResource> resources) {
        Map<Integer, IP2MResourceDesc> list = new HashMap<Integer, IP2MResourceDesc>();
        for (IP2MResource resource : resources.values()) {
            list.put(resource.getDesc().getId(), resource.getDesc());
        }
        return list;
    }
}
