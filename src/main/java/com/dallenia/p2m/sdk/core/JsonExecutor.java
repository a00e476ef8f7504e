/*
 * Turns JSON-RPC requests into calls on the P2M core and its dispatcher, and turns the outcomes
 * back into JSON-RPC responses. executeAll runs execute on each request in list order. execute
 * switches on the request method and hands the work to private helpers. Those helpers find the
 * target object, instance or resource through the dispatcher and decode or encode payloads with
 * SenmlJsonCodec. execute then maps the resulting P2MError onto a response builder. The only
 * per-instance state is the Android Context, which is used on every call to fetch the core
 * singleton and the client id.
 */
package com.dallenia.p2m.sdk.core;

import android.content.Context;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.DiscoverResult;
import com.dallenia.p2m.core.bean.ObservableResource;
import com.dallenia.p2m.core.bean.ObserveResult;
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
import com.dallenia.p2m.sdk.transport.TransportInfo;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.JsonRpcRequest;
import com.dallenia.p2m.sdk.transport.json.JsonRpcResponse2;
import com.dallenia.p2m.sdk.transport.json.JsonRpcResponseBuilder;
import com.dallenia.p2m.sdk.transport.json.SenmlJsonCodec;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Provides logic for executing JSON RPC protocol requests.
 */
public final class JsonExecutor {
    private static final String LOG_TAG = "P2M_JsonExecutor"; //-NON-NLS
    /**
     * Passed to P2MCore.getInstance and TransportInfo.getClientId each time a request is handled,
     * so the core is looked up per call rather than cached here.
     */
    private final Context context;


    /**
     * Constructs a JSON protocol request executor
     */
    public JsonExecutor(Context context) {
        this.context = context;
    }

    /**
     * Executes JSON protocol requests, returns responses.
     */
    public List<JsonRpcResponse2> executeAll(List<JsonRpcRequest> requests) {
        // create container for responses
        List<JsonRpcResponse2> responses = new ArrayList<JsonRpcResponse2>(requests.size());

        // execute requests one by one
        for (JsonRpcRequest request : requests) {
            // execute request and append response
            responses.add(execute(request));
        }

        // return responses
        return responses;
    }

    /**
     * Builds one response per request. Any Exception thrown inside the method switch, including
     * the UnsupportedOperationException from the default branch, is caught, logged and reported as
     * status 500 instead of escaping. Data, resources or instances are put on the builder only
     * when the branch's status is a success.
     */
    public JsonRpcResponse2 execute(final JsonRpcRequest request) {
        // get P2M Core instance
        final P2MCore core = P2MCore.getInstance(context);

        // create response builder
        final JsonRpcResponseBuilder builder = new JsonRpcResponseBuilder()
                .setRequestId(request.getRequestId())
                .setClientId(TransportInfo.getClientId(context));

        // execute request
        P2MError status;

        // status used when execution throws
        P2MError p2mError = P2MError.P2M_500_INTERNAL_SERVER_ERROR;

        // Sets the URI before the switch so that successful responses carry it as well; for
        // failures it is set again further down.
        if (request.getUri().isDefined()) {
            builder.setUri(request.getUri().get());
        }

        try {
            switch (request.getMethod()) {
                case WRITE: // resource and instance write
                    // A write needs both a URI and a payload; handleWrite chooses between a
                    // resource write and an instance write based on how deep the URI goes.
                    status = handleWrite(request.getUri().get(), request.getData().get());
                    break;
                case READ: // resource and object read
                    ReadResult<AndroidJSONValue> readResult =
                            handleRead(request.getUri().get());
                    // A failed read attaches no data, so the response holds only the status, the
                    // error message and the URI.
                    status = readResult.getStatus();
                    if (status.isSuccess()) {
                        builder.setData(readResult.getValue());
                    }
                    break;
                case EXECUTE:
                    // An execute payload is optional, and an empty AndroidJSONValue is used when
                    // none is sent, so handleExecute always has a value to decode.
                    AndroidJSONValue data = request.getData().isDefined()
                            ? request.getData().get()
                            : new AndroidJSONValue();
                    status = handleExecute(request.getUri().get(), data);
                    break;
                case OBSERVE:
                    ReadResult<AndroidJSONValue> observeResult =
                            handleObserve(request.getUri().get(), request.getToken().get())
                                    .getReadResult();
                    status = observeResult.getStatus();
                    if (status.isSuccess()) {
                        builder.setData(observeResult.getValue());
                    }
                    break;
                case OBSERVE_CANCEL:
                    // Cancellation goes to the dispatcher's notifyChanged with a notify value of 0
                    // and the token Option as it came in, not unwrapped.
                    int notify = 0;
                    status =
                        core.getDispatcher().notifyChanged(request.getUri().get(), notify,
                            request.getToken());
                    break;
                case WRITE_ATTRS:
                    // Missing min or max attributes are passed to core.observe as null, with a
                    // final argument of 0.
                    status =
                        core.observe(request.getUri().get(), request.getMin().getOrElse(null),
                            request.getMax().getOrElse(null), 0);
                    break;
                case DISCOVER:
                    // Discover fills the resources and instances fields of the response rather
                    // than the data field.
                    DiscoverResult discovered = core.getDispatcher().discover(request.getUri().get());
                    status = discovered.getStatus();
                    if (status.isSuccess()) {
                        builder.setResources(discovered.getResources());
                        builder.setInstances(discovered.getInstances());
                    }
                    break;
                case CREATE: // object create only
                    CreateResult createResult =
                            handleCreate(request.getUri().get(), request.getData().get());
                    status = createResult.getStatus();
                    if (status.isSuccess()) {
                        // On success the new instance's location is returned as a string data
                        // value built with Objects.toString.
                        builder.setData(new AndroidJSONValue(Objects.toString(createResult.getLocation())));
                    }
                    break;
                case DELETE:
                    status = core.getDispatcher().deleteInstance(request.getUri().get());
                    break;
                case ATOMIC:
                    // All atomic sub-requests are validated and converted before anything runs. If
                    // any one fails, the status is 400 and executeAtomic is never called, so no
                    // part of the batch is applied.
                    ReadResult<List<Request>> atomicBuildResult =
                            buildAtomicRequests(request.getAtomicRequests().get(), core);
                    if (atomicBuildResult.getStatus().isSuccess()) {
                        status =
                            core.getDispatcher()
                                    .executeAtomic(atomicBuildResult.getValue(), 0);
                    } else {
                        status = atomicBuildResult.getStatus();
                    }
                    break;
                default:
                    // Unknown methods fall into the catch block below and produce status 500.
                    throw new UnsupportedOperationException();
            }
        } catch (Exception e) {
            // A handler exception becomes 500 whatever the method, and it gets the same error
            // message as any other code of 500 or above.
            status = p2mError;
            Logger.e(LOG_TAG, e);
        }

        // update builder with status
        builder.setStatus(status);

        // add error message if failed
        if (!status.isSuccess()) {
            // The message depends on the code range. From 500 up it names the client, from 400 to
            // 499 the server, and anything lower that is not a success gets plain "Error". For
            // example, a 404 from a failed lookup yields "Error by P2M Server", and a 402 from
            // handleCreate yields the same text.
            if (status.getCode() >= 500) {
                builder.setErrorMessage("Error on P2M Client"); // -NON-NLS
            } else if (status.getCode() >= 400) {
                builder.setErrorMessage("Error by P2M Server"); // -NON-NLS
            } else {
                builder.setErrorMessage("Error");
            }

            // also add uri
            if (request.getUri().isDefined()) {
                builder.setUri(request.getUri().get());
            }
        }

        // build response and return
        return builder.build();
    }


    /**
     * Transform atomic JsonRPCRequests to atomic P2M Requests
     *
     * @param jsonRequests atomic JsonRPCRequests
     * @param core         P2M core instance
     * @return read result with List of requests or error code
     */
    private static ReadResult<List<Request>> buildAtomicRequests(
            List<JsonRpcRequest> jsonRequests, P2MCore core) {
        List<Request> atomicRequests;
        // One shared 400 result is returned for every rejection, so the caller learns only that
        // the batch was bad; the warning log records which check failed.
        final ReadResult<List<Request>> errorResult =
                new ReadResult<List<Request>>(P2MError.P2M_400_BAD_REQUEST);

        // check for empty request
        if (jsonRequests == null || jsonRequests.isEmpty()) {
            // A null or empty batch is rejected rather than run as a no-op.
            return errorResult;
        }

        // Only create, write and delete may appear inside an atomic batch; read, execute, observe
        // and the rest are rejected.
        List<P2MMethod> allowedMethods = Arrays.asList(P2MMethod.CREATE, P2MMethod.WRITE,
                P2MMethod.DELETE);
        atomicRequests = new ArrayList<Request>(jsonRequests.size());

        for (JsonRpcRequest jsonRequest : jsonRequests) {
            P2MMethod method = jsonRequest.getMethod();
            P2MUri uri = jsonRequest.getUri().get();
            Option<AndroidJSONValue> data = jsonRequest.getData();
            // The Request object is created before validation but is added to the list only after
            // every check below passes.
            Request request = new Request(uri, method);

            // check if method is allowed
            if (!allowedMethods.contains(method)) {
                Logger.w(LOG_TAG, "Unsupported atomic method " + method); //-NON-NLS
                return errorResult;
            }
            // check if data is given
            if (data.isEmpty() && method != P2MMethod.DELETE) {
                Logger.w(LOG_TAG, "Missing data for atomic method " + method + ", " + //-NON-NLS
                        "URI: " + uri);  //-NON-NLS
                return errorResult;
            }
            if (data.isDefined() && method == P2MMethod.DELETE) {
                Logger.w(LOG_TAG, "Delete does not support data. URI: " + uri); // -NON-NLS
                return errorResult;
            }
            // only "Write" may address a resource
            if (uri.isResourceSet() && method != P2MMethod.WRITE) {
                Logger.w(LOG_TAG, "Resource could not be created or deleted. URI: " + uri + //-NON-NLS
                        ", requested method: " + method); // -NON-NLS
                return errorResult;
            }
            // check if instance ID is given for requests other than "Create"
            if (!uri.isInstanceSet() && method != P2MMethod.CREATE) {
                Logger.w(LOG_TAG, "Missing instance ID for method " + method + ", " + //-NON-NLS
                        "URI: " + uri); // -NON-NLS
                return errorResult;
            }
            // get object
            IP2MObject object = core.getObject(uri.getObjectId());
            // check, if object exists
            if (object == null) {
                Logger.w(LOG_TAG, "Unknown object " + uri.getObjectId()); //-NON-NLS
                return errorResult;
            }
            // get object description
            Map<Integer, IP2MResource> resources = object.getResources();
            // handle resource or object
            if (uri.isResourceSet()) {
                IP2MResource resource = resources.get(uri.getResourceId());
                if (resource == null) {
                    Logger.w(LOG_TAG, "Unknown resource at URI " + uri); //-NON-NLS
                    return errorResult;
                }
                IP2MResourceDesc resourceDesc = resource.getDesc();
                // The target resource must declare support for atomic operation before its value
                // is decoded.
                if (!resourceDesc.supportsAtomic()) {
                    Logger.w(LOG_TAG, "Resource " + uri.getResourceId()    // -NON-NLS
                            + " not found in object " + uri.getObjectId());   //-NON-NLS
                    return errorResult;
                }
                // The payload is decoded using the resource's own description, and a null result
                // rejects the batch.
                P2MValue resourceValue = SenmlJsonCodec.decodeResourceValue(resourceDesc, data.get());
                if (resourceValue == null) {
                    Logger.w(LOG_TAG, "Could not decode resource value at URI: " + uri);  // -NON-NLS
                    return errorResult;
                }
                request.setValue(resourceValue);

            } else if (method != P2MMethod.DELETE) {
                // decode object instance
                P2MObjInstanceValue objInstance = SenmlJsonCodec.decodeObjectInstance(
                        P2MObjectManager.getResourceDescs(resources), jsonRequest.getData().get());

                // return warning, if data is empty
                if (objInstance.resources.isEmpty()) {
                    Logger.w(LOG_TAG, "Data empty in atomic request. Method: " + method + ", "   // -NON-NLS
                            + "URI: " + uri);     // -NON-NLS
                    return errorResult;
                }

                // check if all resources exist and support atomic operation
                for (Integer resourceId : objInstance.resources.keySet()) {
                    IP2MResource resource = resources.get(resourceId);
                    if (resource == null) {
                        Logger.w(LOG_TAG, "Resource " + resourceId + " not found in object "   // -NON-NLS
                                + uri.getObjectId());
                        return errorResult;
                    }
                    IP2MResourceDesc resourceDesc = resource.getDesc();
                    if (!resourceDesc.supportsAtomic()) {
                        Logger.w(LOG_TAG, "Resource at URI " + uri +  // -NON-NLS
                                " does not support atomic operation"); //-NON-NLS
                        return errorResult;
                    }
                }
                // store instance value
                request.setInstanceValue(objInstance);
            }

            // store request
            atomicRequests.add(request);
        }

        // Returns 205 Content with the requests in input order; execute checks only isSuccess on
        // this status before passing the list to executeAtomic.
        return new ReadResult<List<Request>>(P2MError.P2M_205_CONTENT, atomicRequests);
    }


    /**
     * Writes either one resource or a whole instance, depending on whether the URI has a resource
     * id. A failed lookup returns the dispatcher's status unchanged. An IllegalArgumentException
     * thrown in this block becomes 500. Both dispatcher writes get 0 as their last argument.
     */
    private P2MError handleWrite(P2MUri uri, AndroidJSONValue data) {
        Logger.d(LOG_TAG, "handleWriteRequest " + uri);

        final P2MCore core = P2MCore.getInstance(context);

        // Stays 400 for an object-only URI such as /3, because the empty object branch assigns
        // nothing.
        P2MError p2MError = P2MError.P2M_400_BAD_REQUEST;
        try {
            if (uri.isResourceSet()) {
                ReadResult<ResourceRef> findResult =
                        core.getDispatcher().findResourceRef(uri.getObjectId(), uri.getInstanceId(),
                                uri.getResourceId());
                if (!findResult.getStatus().isSuccess()) {
                    // resource not found
                    p2MError = findResult.getStatus();
                } else {
                    ResourceRef resourceRef = findResult.getValue();

                    // The raw JSON is decoded using the found resource's description, so the
                    // expected type comes from the object model and not from the request.
                    P2MValue value = SenmlJsonCodec.decodeResourceValue(resourceRef.resource.getDesc(), data);

                    p2MError = core.getDispatcher().writeResource(resourceRef, value, 0);
                }
            } else if (uri.isInstanceSet()) {
                ReadResult<ObjectInstanceRef> findResult =
                        core.getDispatcher().findInstanceRef(uri.getObjectId(), uri.getInstanceId());
                if (!findResult.getStatus().isSuccess()) {
                    // instance not found
                    p2MError = findResult.getStatus();
                } else {
                    ObjectInstanceRef instanceRef = findResult.getValue();

                    // The instance payload is decoded against every resource description of the
                    // object the found instance belongs to.
                    P2MObjInstanceValue instance = SenmlJsonCodec.decodeObjectInstance(
                            P2MObjectManager.getResourceDescs(instanceRef.object.getResources()), data);

                    p2MError = core.getDispatcher().writeInstance(instanceRef, instance, 0);
                }
            } else {
                // object update not supported
            }
        } catch (IllegalArgumentException iae) {
            Logger.e(LOG_TAG, iae);
            p2MError = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
        return p2MError;
    }

    /**
     * Always treats the URI as a resource address and looks it up by object, instance and resource
     * id. A failed lookup returns its status unchanged. Otherwise the data is decoded with the
     * resource's description and passed with the URI to core.executeUri. Nothing is caught here,
     * so any exception is caught in execute and reported as 500.
     */
    private P2MError handleExecute(final P2MUri uri, AndroidJSONValue data) {
        Logger.d(LOG_TAG, "handleExecuteRequest " + uri);

        P2MCore core = P2MCore.getInstance(context);

        P2MError p2mError;
        // resource execute
        ReadResult<ResourceRef> findResult =
                core.getDispatcher().findResourceRef(uri.getObjectId(), uri.getInstanceId(),
                        uri.getResourceId());
        if (!findResult.getStatus().isSuccess()) {
            // resource not found
            p2mError = findResult.getStatus();
        } else {
            P2MValue value =
                    SenmlJsonCodec.decodeResourceValue(findResult.getValue().resource.getDesc(), data);

            p2mError = core.executeUri(uri, value);
        }
        return p2mError;
    }

    /**
     * Checks run in a fixed order, and the first failure wins. A resource URI gives 405, an
     * unknown object gives 404, and a payload resource the object does not define gives 402. A
     * resource that is not writable or is of type NONE gives 405. Otherwise the decoded instance
     * goes to dispatcher.createInstance, whose result is returned as is. For example, a payload
     * holding resource 9 in an object without resource 9 returns 402 before anything is created.
     */
    private CreateResult handleCreate(P2MUri uri, AndroidJSONValue data) {
        Logger.d(LOG_TAG, "handleCreateRequest " + uri);

        // no Resources could be created
        if (uri.isResourceSet()) {
            Logger.w(LOG_TAG, "objectCreate() Resources could not be created!"); //-NON-NLS
            return new CreateResult(P2MError.P2M_405_METHOD_NOT_ALLOWED);
        }

        // get P2M core instance
        final P2MCore core = P2MCore.getInstance(context);

        // find object
        IP2MObject object = core.getObject(uri.getObjectId());

        // check, if object exists
        if (object == null) {
            Logger.w(LOG_TAG, "objectCreate() Object not found. Uri: " + uri); // -NON-NLS
            return new CreateResult(P2MError.P2M_404_NOT_FOUND);
        }

        // get object description
        Map<Integer, IP2MResource> resources = object.getResources();

        // decode object instance
        P2MObjInstanceValue objInstance = SenmlJsonCodec.decodeObjectInstance(
                P2MObjectManager.getResourceDescs(resources), data);

        // check if all PUT resources exist in the object
        for (Map.Entry<Integer, P2MValue> entry : objInstance.resources.entrySet()) {
            // The check uses the payload's keys, so an unknown resource id is rejected here rather
            // than passed on to createInstance.
            if (!resources.containsKey(entry.getKey())) {
                Logger.w(LOG_TAG, "objectCreate() Resource not found. Uri: /" + uri.getObjectId()   // -NON-NLS
                        + "//" + entry.getKey());         // -NON-NLS
                return new CreateResult(P2MError.P2M_402_BAD_OPTION);
            }
            IP2MResourceDesc resourceDesc = resources.get(entry.getKey()).getDesc();
            // A resource without a type cannot take a value, so a read-only resource and a
            // resource of type NONE are both rejected with 405.
            if (!resourceDesc.isWritable() || resourceDesc.getType() == P2MType.NONE) {
                Logger.w(LOG_TAG, "objectCreate() Resource not writable or type NONE. Uri: "   // -NON-NLS
                        + "/" + uri.getObjectId() + "//" + entry.getKey());   // -NON-NLS
                return new CreateResult(P2MError.P2M_405_METHOD_NOT_ALLOWED);
            }

            // Logs each accepted resource with its id, its name and the decoded value.
            Logger.d(LOG_TAG, resourceDesc.getId() + " (" + resourceDesc.getName() + "): "   // -NON-NLS
                    + entry.getValue().toString());  // -NON-NLS
        }

        return core.getDispatcher().createInstance(uri, object, objInstance);
    }

    /**
     * Picks the read level from how deep the URI goes: /3/0/1 reads a resource, /3/0 reads an
     * instance and /3 reads a whole object. Each level does a find, then a read, then an encode; a
     * failed find or read passes the dispatcher's status through with no value. Every path
     * replaces the initial 400. An IllegalArgumentException raised in the block becomes 500.
     */
    private ReadResult<AndroidJSONValue> handleRead(final P2MUri uri) {
        Logger.d(LOG_TAG, "handleReadRequest " + uri);

        final P2MCore core = P2MCore.getInstance(context);

        ReadResult<AndroidJSONValue> result = new ReadResult<AndroidJSONValue>(P2MError.P2M_400_BAD_REQUEST);

        try {
            if (uri.isResourceSet()) {
                // resource read
                ReadResult<ResourceRef> findResourceResult = core.getDispatcher()
                        .findResourceRef(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId());

                if (!findResourceResult.getStatus().isSuccess()) {
                    // resource not found
                    result = new ReadResult<AndroidJSONValue>(findResourceResult.getStatus());
                } else {
                    ResourceRef resourceRef = findResourceResult.getValue();

                    ReadResult<P2MValue> readResult = core.getDispatcher().readResource(resourceRef);

                    if (!readResult.getStatus().isSuccess()) {
                        // read failed or not found
                        result = new ReadResult<AndroidJSONValue>(readResult.getStatus());

                    } else {
                        P2MValue value = readResult.getValue();

                        AndroidJSONValue json = SenmlJsonCodec
                                .encodeResourceValue(resourceRef.resource.getDesc(), value);

                        // On success the dispatcher's own read status is kept, not a fixed code,
                        // and is paired with the encoded JSON.
                        result = new ReadResult<AndroidJSONValue>(readResult.getStatus(), json);
                    }
                }
            } else if (uri.isInstanceSet()) {
                // Object instance read
                ReadResult<ObjectInstanceRef> findInstanceResult = core.getDispatcher()
                        .findInstanceRef(uri.getObjectId(), uri.getInstanceId());

                if (!findInstanceResult.getStatus().isSuccess()) {
                    // instance not found
                    result = new ReadResult<AndroidJSONValue>(findInstanceResult.getStatus());
                } else {

                    ObjectInstanceRef instanceRef = findInstanceResult.getValue();

                    ReadResult<P2MObjInstanceValue> readResult = core.getDispatcher()
                            .readInstanceValue(instanceRef);

                    if (!readResult.getStatus().isSuccess()) {
                        // read failed or not found
                        result = new ReadResult<AndroidJSONValue>(readResult.getStatus());
                    } else {
                        P2MObjInstanceValue value = readResult.getValue();

                        AndroidJSONValue json = SenmlJsonCodec.encodeObjectInstance(
                                P2MObjectManager.getResourceDescs(instanceRef.object.getResources()),
                                value);

                        // The instance value is encoded against the full set of resource
                        // descriptions of the instance's object.
                        result = new ReadResult<AndroidJSONValue>(readResult.getStatus(), json);
                    }
                }

            } else {
                // Object read
                ReadResult<ObjectRef> findObjectResult = core.getDispatcher().findObjectRef(uri.getObjectId());

                if (!findObjectResult.getStatus().isSuccess()) {
                    // object not found
                    result = new ReadResult<AndroidJSONValue>(findObjectResult.getStatus());
                } else {
                    ObjectRef objectRef = findObjectResult.getValue();

                    ReadResult<P2MObjectValue> readResult = core.getDispatcher().readObjectValue(objectRef);
                    if (!readResult.getStatus().isSuccess()) {
                        // read failed or not found
                        result = new ReadResult<AndroidJSONValue>(readResult.getStatus());
                    } else {
                        P2MObjectValue value = readResult.getValue();

                        AndroidJSONValue json = SenmlJsonCodec.encodeObject(
                                P2MObjectManager.getResourceDescs(objectRef.object.getResources()),
                                value);

                        // The whole object value is encoded against the object's resource
                        // descriptions, the same way as in the instance branch.
                        result = new ReadResult<AndroidJSONValue>(readResult.getStatus(), json);
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
            Logger.e(LOG_TAG, iae);
            result = new ReadResult<AndroidJSONValue>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }
        return result;
    }

    /**
     * Reads first and registers the observation only if the read succeeds, so a failed read leaves
     * nothing observed. A failed registration returns its own status and drops the value that was
     * read. On success the result combines the read result with the ObservableResource from
     * dispatcher.observe, called with 0 and the observe token.
     */
    private ObserveResult<AndroidJSONValue> handleObserve(final P2MUri uri, String observeToken) {
        final ReadResult<AndroidJSONValue> readResult = handleRead(uri);

        ObserveResult<AndroidJSONValue> result;
        if (!readResult.getStatus().isSuccess()) {
            result = new ObserveResult<AndroidJSONValue>(readResult.getStatus());
        } else {
            final P2MCore core = P2MCore.getInstance(context);

            final ReadResult<ObservableResource> observeResult =
                    core.getDispatcher().observe(0, uri, observeToken);

            if (!observeResult.getStatus().isSuccess()) {
                result = new ObserveResult<AndroidJSONValue>(observeResult.getStatus());
            } else {
                result =
                        new ObserveResult<AndroidJSONValue>(readResult, observeResult.getValue());
            }
        }
        return result;
    }

}
