/*
 * Holds one JSON-RPC command as an immutable value: a required request id and method, plus
 * optional uri, data, min, max, client id, token and, for atomic calls, a list of sub-requests.
 * Instances are created only by JsonRpcRequestBuilder.build, which hands the builder to the
 * package-private constructor. The codec checks each Option with isDefined before it writes the
 * member.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.optional.Option;
import com.dallenia.p2m.util.Objects;

import java.util.List;

public final class JsonRpcRequest {
    private final String requestId;

    private final P2MMethod method;

    private final Option<P2MUri> uri;

    private final Option<AndroidJSONValue> data;

    private final Option<Integer> min;

    private final Option<Integer> max;

    private final Option<String> clientId;

    private final Option<String> token;

    /**
     * Set only for ATOMIC requests whose data was parsed into sub-requests.
     */
    private final Option<List<JsonRpcRequest>> atomicRequests;

    /**
     * requestId and method are checked with Objects.requireNonNull first, so a builder missing
     * either one fails here. Every other builder field, null when never set, is wrapped with
     * Option.of.
     */
    JsonRpcRequest(JsonRpcRequestBuilder builder) {
        Objects.requireNonNull(builder.requestId);
        this.requestId = builder.requestId;
        Objects.requireNonNull(builder.method);
        this.method = builder.method;
        this.uri = Option.of(builder.uri);
        this.data = Option.of(builder.data);
        this.min = Option.of(builder.min);
        this.max = Option.of(builder.max);
        this.clientId = Option.of(builder.clientId);
        this.token = Option.of(builder.token);
        this.atomicRequests = Option.of(builder.atomicRequests);
    }

    public String getRequestId() {
        return this.requestId;
    }

    public P2MMethod getMethod() {
        return this.method;
    }

    public Option<P2MUri> getUri() {
        return this.uri;
    }

    public Option<AndroidJSONValue> getData() {
        return this.data;
    }

    public Option<Integer> getMin() {
        return this.min;
    }

    public Option<Integer> getMax() {
        return this.max;
    }

    public Option<String> getClientId() {
        return this.clientId;
    }

    public Option<String> getToken() {
        return this.token;
    }

    public Option<List<JsonRpcRequest>> getAtomicRequests() {
        return this.atomicRequests;
    }

    @Override
    public String toString() {
        return "JsonRpcRequest{" +
                "requestId='" + requestId + '\'' +
                ", method=" + method +
                ", uri=" + uri +
                ", data=" + data +
                ", min=" + min +
                ", max=" + max +
                ", clientId=" + clientId +
                ", token=" + token +
                ", atomicRequests=" + atomicRequests +
                '}';
    }
}
