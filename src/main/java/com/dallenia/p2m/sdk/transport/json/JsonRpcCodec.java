/*
 * Converts between JSON-RPC 2.0 text and the transport types. Incoming requests, batches and
 * server replies become JsonRpcRequest, JsonRpcResponse or SyncResponse objects. Outgoing
 * requests, responses, registrations and bootstrap calls become JSON text again. Every parser
 * checks that jsonrpc equals "2.0" and passes each command object through parseRequestObject,
 * which fills a JsonRpcRequestBuilder from the params member. The writers build org.json objects
 * inside a fixed envelope: jsonrpc and id, followed by either method with params or a result or
 * error member. Parse failures mostly reach callers as the package's unchecked
 * MalformedJsonException.
 */
package com.dallenia.p2m.sdk.transport.json;

import android.webkit.URLUtil;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MObjectManager;
import com.dallenia.p2m.sdk.optional.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRpcCodec {
    private static final String JSONRPC_VERSION = "2.0";
    /**
     * Only the outer brackets are checked: optional whitespace, '[', any text including line
     * breaks thanks to DOTALL, ']', then optional whitespace. " [1, 2]\n" matches and {"a":1} does
     * not, but the contents are never validated.
     */
    private final Pattern ARRAY_PATTERN = Pattern.compile("^\\s*\\[.*\\]\\s*", Pattern.DOTALL);

    public boolean isJsonArray(String json) {
        return ARRAY_PATTERN.matcher(json).matches();
    }

    /**
     * Each element must be a request object. One non-object element fails the whole batch, so no
     * partial list is returned, and an empty array gives an empty list.
     */
    public List<JsonRpcRequest> parseBatchRequest(String json) {
        List<JsonRpcRequest> commands = new ArrayList<>();
        try {
            JSONArray obj = new JSONArray(json);
            for (int i = 0, size = obj.length(); i < size; i++) {
                JSONObject command = obj.getJSONObject(i);
                commands.add(parseRequestObject(command));
            }
        } catch (JSONException e) {
            throw new MalformedJsonException(e);
        }
        return commands;
    }

    public JsonRpcRequest parseRequest(String json) {
        JsonRpcRequest command;
        try {
            JSONObject commandObject = new JSONObject(json);
            command = parseRequestObject(commandObject);
        } catch (JSONException e) {
            throw new MalformedJsonException(e);
        }
        return command;
    }

    /**
     * The jsonrpc, id, method and params members are required, and params must be an object. Any
     * JSONException, IllegalArgumentException or EnumConstantNotPresentException raised while
     * reading, including from P2MMethod.fromString and P2MUri.fromString, is rethrown as
     * MalformedJsonException.
     */
    private static JsonRpcRequest parseRequestObject(JSONObject commandObject) {
        JsonRpcRequest command;
        JsonRpcRequestBuilder builder = new JsonRpcRequestBuilder();
        try {

            checkVersion(commandObject);

            String id = commandObject.getString(JsonKeys.ID);
            builder.withRequestId(id);

            String methodStr = commandObject.getString(JsonKeys.METHOD);
            P2MMethod method = P2MMethod.fromString(methodStr);
            builder.withMethod(method);

            JSONObject params = commandObject.getJSONObject(JsonKeys.PARAMS);

            if (params.has(JsonKeys.URI)) {
                String u = params.getString(JsonKeys.URI);
                builder.withUri(P2MUri.fromString(u));
            }

            if (params.has(JsonKeys.DATA)) {
                // wrap rejects an explicit JSON null in data, so such a request fails instead of
                // carrying an empty value.
                AndroidJSONValue data = AndroidJSONValue.wrap(params.get(JsonKeys.DATA));
                builder.withData(data);
                // For ATOMIC, data must be an array of sub-request objects. The parsed list is
                // kept alongside the raw data, and buildRequestObject later writes back only the
                // raw data.
                if (method == P2MMethod.ATOMIC) {
                    List<JsonRpcRequest> atomicRequests = parseAtomicRequests(id, data);
                    builder.withAtomicRequests(atomicRequests);
                }
            }

            if (params.has(JsonKeys.MIN)) {
                int min = params.getInt(JsonKeys.MIN);
                builder.withMin(min);
            }
            if (params.has(JsonKeys.MAX)) {
                int max = params.getInt(JsonKeys.MAX);
                builder.withMax(max);
            }
            if (params.has(JsonKeys.CLIENT_ID)) {
                String clientId = params.getString(JsonKeys.CLIENT_ID);
                builder.withClientId(clientId);
            }
            if (params.has(JsonKeys.TOKEN)) {
                String token = params.getString(JsonKeys.TOKEN);
                builder.withToken(token);
            }

            command = builder.build();
        } catch (JSONException | IllegalArgumentException | EnumConstantNotPresentException e) {
            throw new MalformedJsonException(e);
        }
        return command;
    }

    /**
     * Expects {"jsonrpc":"2.0","id":...,"result":{"status":...,"commands":[...]}}. Only a
     * JSONException raised directly here becomes the checked android.util.MalformedJsonException.
     * A bad command object fails inside parseRequestObject and escapes as the package's unchecked
     * MalformedJsonException.
     */
    public JsonRpcResponse parseResponse(String json) throws android.util.MalformedJsonException {
        JsonRpcResponse response = new JsonRpcResponse();
        try {
            JSONObject obj = new JSONObject(json);

            checkVersion(obj);
            response.setRequestId(obj.getString(JsonKeys.ID));

            JSONObject result = obj.getJSONObject(JsonKeys.RESULT);
            response.setStatus(result.getString(JsonKeys.STATUS));

            JSONArray commands = result.getJSONArray(JsonKeys.COMMANDS);
            for (int j = 0; j < commands.length(); ++j) {
                JSONObject commandObj = commands.getJSONObject(j);
                JsonRpcRequest command = parseRequestObject(commandObj);
                response.addCommand(command);
            }
        } catch (JSONException e) {
            throw new android.util.MalformedJsonException(e.getMessage());
        }
        return response;
    }

    /**
     * Each sub-request reuses the enclosing request's id and carries only method, uri and optional
     * data, so min, max, clientId and token stay unset. For data [{"method":m,"uri":u}] the result
     * is one request with that id, m and u.
     */
    private static List<JsonRpcRequest> parseAtomicRequests(String atomicRequestId, AndroidJSONValue data) throws JSONException {
        JSONArray arr = data.getJsonArray();
        final int n = arr.length();
        List<JsonRpcRequest> result = new ArrayList<>(n);
        for (int i = 0; i < n; ++i) {
            JSONObject batchRequest = arr.getJSONObject(i);

            String methodStr = batchRequest.getString("method");
            P2MMethod method = P2MMethod.fromString(methodStr);

            String uriStr = batchRequest.getString("uri");
            P2MUri uri = P2MUri.fromString(uriStr);

            JsonRpcRequestBuilder builder = new JsonRpcRequestBuilder()
                    .withRequestId(atomicRequestId)
                    .withMethod(method)
                    .withUri(uri);

            if (batchRequest.has("data")) {
                Object dataObj = batchRequest.get("data");
                builder.withData(AndroidJSONValue.wrap(dataObj));
            }

            result.add(builder.build());
        }
        return result;
    }

    /**
     * Reads the same envelope as parseResponse into a SyncResponse. Every failure here, including
     * IllegalArgumentException, comes out as the unchecked MalformedJsonException.
     */
    public SyncResponse parseResponseInfo(String json) {
        SyncResponse responseInfo = new SyncResponse();
        try {
            JSONObject obj = new JSONObject(json);

            checkVersion(obj);
            responseInfo.setRequestId(obj.getString(JsonKeys.ID));

            JSONObject result = obj.getJSONObject(JsonKeys.RESULT);
            responseInfo.setStatus(result.getString(JsonKeys.STATUS));

            JSONArray commands = result.getJSONArray(JsonKeys.COMMANDS);
            for (int j = 0; j < commands.length(); ++j) {
                JSONObject responseObj = commands.getJSONObject(j);
                JsonRpcRequest command = parseRequestObject(responseObj);
                responseInfo.addItem(command);
            }
        } catch (final JSONException | IllegalArgumentException e) {
            throw new MalformedJsonException(e);
        }

        return responseInfo;
    }

    public String toJson(final JsonRpcRequest command) {
        final JSONObject object;
        try {
            object = buildRequestObject(command);
        } catch (JSONException e) {
            throw new MalformedJsonException(e);
        }
        return object.toString();
    }

    /**
     * Writes one response object per element, in list order, and an empty list gives "[]".
     */
    public String toJsonList(List<JsonRpcResponse2> responses) {
        final JSONArray array = new JSONArray();
        for (final JsonRpcResponse2 response : responses) {
            array.put(buildResponseObject(response));
        }
        return array.toString();
    }

    public String toJsonResponse(final JsonRpcResponse2 response) {
        return buildResponseObject(response).toString();
    }

    /**
     * The envelope always holds jsonrpc and id, then exactly one of error or result, chosen by
     * isErrorResponse.
     */
    private static JSONObject buildResponseObject(final JsonRpcResponse2 response) {
        final JSONObject result = new JSONObject();

        try {
            result.put(JsonKeys.JSONRPC, JSONRPC_VERSION)
                    .put(JsonKeys.ID, response.getRequestId());

            if (response.isErrorResponse()) {
                // This branch reads status and errorMessage without checking isDefined, so error
                // responses are expected to carry both.
                final JSONObject error = new JSONObject();
                error.put(JsonKeys.CLIENT_ID, response.getClientId())
                        .put(JsonKeys.CODE, response.getStatus().get().getCode())
                        .put(JsonKeys.MESSAGE, response.getErrorMessage().get());
                if (response.getUri().isDefined()) {
                    error.put(JsonKeys.URI, response.getUri().get());
                }
                result.put(JsonKeys.ERROR, error);
            } else {
                // Each optional member is added only when defined, so an absent value leaves out
                // the key rather than writing a JSON null.
                final JSONObject response_ = new JSONObject()
                        .put(JsonKeys.CLIENT_ID, response.getClientId());

                if (response.getUri().isDefined()) {
                    response_.put(JsonKeys.URI, response.getUri().get().toString());
                }

                final Option<P2MError> status = response.getStatus();
                if (status.isDefined()) {
                    response_.put(JsonKeys.STATUS, status.get().getCode());
                }

                final Option<AndroidJSONValue> data = response.getData();
                if (data.isDefined()) {
                    response_.put(JsonKeys.DATA, data.get().getValue());
                }

                final Option<Integer> counter = response.getCounter();
                if (counter.isDefined()) {
                    response_.put(JsonKeys.COUNTER, counter.get());
                }

                final Option<String> token = response.getToken();
                if (token.isDefined()) {
                    response_.put(JsonKeys.TOKEN, token.get());
                }

                final Option<Set<IP2MObject>> objects = response.getObjects();
                if (objects.isDefined()) {
                    // Objects in a response include their resource descriptions, while the
                    // registration form below leaves them out.
                    response_.put(JsonKeys.OBJECTS, toJsonObjects(objects.get(), true));
                }

                final Option<Map<Integer, IP2MResourceDesc>> resources = response.getResources();
                if (resources.isDefined()) {
                    response_.put(JsonKeys.RESOURCES, toJsonResources(resources.get()));
                }

                final Option<Set<Integer>> instances = response.getInstances();
                if (instances.isDefined()) {
                    response_.put(JsonKeys.INSTANCES, toJsonIntArray(instances.get()));
                }

                result.put(JsonKeys.RESULT, response_);
            }
        } catch (JSONException e) {
            throw new MalformedJsonException(e);
        }

        return result;
    }

    /**
     * Builds a REGISTER call whose params hold the client's identity fields and its objects
     * without resources. With Android's org.json, putting a null value removes the key, so a null
     * field is left out.
     */
    public String toJsonRegistration(final RegisterRequest registerRequest) {
        final JSONObject result = new JSONObject();
        final JSONObject params = new JSONObject();
        try {
            params.put(JsonKeys.CLIENT_ID, registerRequest.getClientId())
                    .put(JsonKeys.NAME, registerRequest.getName())
                    .put(JsonKeys.MANUFACTURER, registerRequest.getManufacturer())
                    .put(JsonKeys.MODEL_NUMBER, registerRequest.getModelNumber())
                    .put(JsonKeys.SERIAL_NUMBER, registerRequest.getSerialNumber())
                    .put(JsonKeys.OBJECTS, toJsonObjects(registerRequest.getObjects(), false));

            result.put(JsonKeys.JSONRPC, JSONRPC_VERSION)
                    .put(JsonKeys.ID, registerRequest.getRequestId())
                    .put(JsonKeys.METHOD, P2MMethod.REGISTER.getValue())
                    .put(JsonKeys.PARAMS, params);
        } catch (JSONException e) {
            throw new MalformedJsonException(e);
        }

        return result.toString();
    }

    /**
     * Unlike the other writers, this one reports a JSON failure as the checked
     * android.util.MalformedJsonException.
     */
    public String toJsonBootstrap(final BootstrapRequest bootstrapRequest) throws android.util.MalformedJsonException {
        final JSONObject result = new JSONObject();
        final JSONObject params = new JSONObject();
        try {
            params.put(JsonKeys.CLIENT_ID, bootstrapRequest.getClientId());
            result.put(JsonKeys.JSONRPC, JSONRPC_VERSION)
                    .put(JsonKeys.ID, bootstrapRequest.getRequestId())
                    .put(JsonKeys.METHOD, P2MMethod.BOOTSTRAP.getValue())
                    .put(JsonKeys.PARAMS, params);
        } catch (JSONException e) {
            throw new android.util.MalformedJsonException("The bootstrap Json was malformed: " + e.getMessage());
        }

        return result.toString();
    }

    /**
     * Mirrors parseRequestObject: params holds only the optional members that are defined. Atomic
     * sub-requests are not written separately because they already sit inside data.
     */
    private static JSONObject buildRequestObject(final JsonRpcRequest command) throws JSONException {
        final JSONObject result = new JSONObject();

        final JSONObject params = new JSONObject();
        if (command.getUri().isDefined()) {
            params.put(JsonKeys.URI, command.getUri().get());
        }
        if (command.getData().isDefined()) {
            params.put(JsonKeys.DATA, command.getData().get().getValue());
        }
        if (command.getMin().isDefined()) {
            params.put(JsonKeys.MIN, command.getMin().get());
        }
        if (command.getMax().isDefined()) {
            params.put(JsonKeys.MAX, command.getMax().get());
        }
        if (command.getClientId().isDefined()) {
            params.put(JsonKeys.CLIENT_ID, command.getClientId().get());
        }
        if (command.getToken().isDefined()) {
            params.put(JsonKeys.TOKEN, command.getToken().get());
        }

        result.put(JsonKeys.JSONRPC, JSONRPC_VERSION)
                .put(JsonKeys.ID, command.getRequestId())
                .put(JsonKeys.METHOD, command.getMethod().getValue())
                .put(JsonKeys.PARAMS, params);

        return result;
    }

    /**
     * Null elements are skipped and order follows the collection's iteration, so the list [1,
     * null, 3] gives [1,3].
     */
    private static JSONArray toJsonIntArray(final Collection<Integer> ints) {
        final JSONArray arr = new JSONArray();
        for (final Integer i : ints) {
            if (i != null) {
                arr.put(i);
            }
        }
        return arr;
    }

    private static JSONArray toJsonObjects(final Set<IP2MObject> objects, boolean includeResources)
            throws JSONException {
        final JSONArray result = new JSONArray();
        for (final IP2MObject o : objects) {
            final JSONObject object = new JSONObject();
            final JSONArray instances = toJsonIntArray(o.getOperations().getInstances());
            object.put(JsonKeys.ID, o.getId())
                    .put(JsonKeys.NAME, o.getName())
                    .put(JsonKeys.INSTANCES, instances);
            if (includeResources) {
                object.put(JsonKeys.RESOURCES, toJsonResources(P2MObjectManager.getResourceDescs(o.getResources())));
            }
            result.put(object);
        }
        return result;
    }

    /**
     * Only the map's values are written and its integer keys are dropped, since each entry's id
     * comes from the description itself. The type goes out as its enum ordinal, so reordering that
     * enum changes the number on the wire.
     */
    private static JSONArray toJsonResources(final Map<Integer, IP2MResourceDesc> resources) throws JSONException {
        final JSONArray result = new JSONArray();
        for (final IP2MResourceDesc r : resources.values()) {
            final JSONObject object = new JSONObject();
            object.put(JsonKeys.ID, r.getId())
                    .put(JsonKeys.NAME, r.getName())
                    .put(JsonKeys.TYPE, r.getType().ordinal())
                    .put(JsonKeys.MULTI, r.isMulti())
                    .put(JsonKeys.SUPPORTED_OPERATIONS, describeOperations(r))
                    .put(JsonKeys.SUPPORTS_ATOMIC, r.supportsAtomic());
            result.put(object);
        }
        return result;
    }

    /**
     * Flags are appended in the fixed order read, write, execute. A readable and executable
     * resource gives "RE", and one with no operations gives the empty string.
     */
    private static String describeOperations(final IP2MResourceDesc resource) {
        StringBuilder sb = new StringBuilder("");
        if (resource.isReadable()) {
            sb.append(OperationFlags.READ);
        }
        if (resource.isWritable()) {
            sb.append(OperationFlags.WRITE);
        }
        if (resource.isExecutable()) {
            sb.append(OperationFlags.EXECUTE);
        }
        return sb.toString();
    }

    /**
     * A missing jsonrpc member fails in getString and a different value such as "1.0" fails here,
     * both as JSONException for the caller to wrap.
     */
    private static void checkVersion(final JSONObject json) throws JSONException {
        final String version = json.getString(JsonKeys.JSONRPC);
        if (!JSONRPC_VERSION.equals(version)) {
            throw new JSONException("Unsupported JSON-RPC version: " + version);
        }
    }

    private static void validateUri(String uri) {
        if (!URLUtil.isValidUrl(uri)) {
            throw new IllegalArgumentException("Invalid uri: " + uri);
        }
    }
}
