/*
 * Collects the fields of a JsonRpcRequest through chained with-calls and passes itself to the
 * request's constructor on build. The fields are package-private so that constructor can read them
 * directly. A field never set stays null and is handed to Option.of.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;

import java.util.List;

public class JsonRpcRequestBuilder {
    String requestId;

    P2MMethod method;

    P2MUri uri;

    AndroidJSONValue data;

    Integer min;

    Integer max;

    String clientId;

    String token;

    List<JsonRpcRequest> atomicRequests;


    /**
     * build does not reset the fields, so one builder can produce several requests, each
     * reflecting the values set so far. requestId and method must be set before calling it.
     */
    public JsonRpcRequest build() {
        return new JsonRpcRequest(this);
    }

    public JsonRpcRequestBuilder withRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public JsonRpcRequestBuilder withMethod(P2MMethod method) {
        this.method = method;
        return this;
    }

    public JsonRpcRequestBuilder withUri(P2MUri uri) {
        this.uri = uri;
        return this;
    }

    public JsonRpcRequestBuilder withData(AndroidJSONValue data) {
        this.data = data;
        return this;
    }

    public JsonRpcRequestBuilder withMin(int min) {
        this.min = min;
        return this;
    }

    public JsonRpcRequestBuilder withMax(int max) {
        this.max = max;
        return this;
    }

    public JsonRpcRequestBuilder withClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public JsonRpcRequestBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    public JsonRpcRequestBuilder withAtomicRequests(List<JsonRpcRequest> atomicRequests) {
        this.atomicRequests = atomicRequests;
        return this;
    }

}
