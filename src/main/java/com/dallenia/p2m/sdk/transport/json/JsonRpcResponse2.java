/*
 * Holds one JSON-RPC response as an immutable value built through JsonRpcResponseBuilder, whose
 * package-private fields the constructor reads directly. Request and client ids are required, and
 * every other field is wrapped in an Option so callers test for presence instead of null. The
 * error flag comes from the builder, and when it is set the constructor also requires a status and
 * an error message. The fields stay package-private so the builder's copy constructor can read the
 * Options back.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.optional.Option;
import com.dallenia.p2m.util.Objects;

import java.util.Map;
import java.util.Set;

public final class JsonRpcResponse2 {

	/**
	 * Required identifiers, checked with requireNonNull before they are stored.
	 */
	final String requestId;
	final String clientId;

	final Option<P2MUri> uri;
	final Option<P2MError> status;
	final Option<String> errorMessage;
	final Option<AndroidJSONValue> data;
	final Option<Integer> counter;
	final Option<String> token;
	final Option<Set<IP2MObject>> objects;
	final Option<Map<Integer, IP2MResourceDesc>> resources;
	final Option<Set<Integer>> instances;

	/**
	 * Taken as-is from the builder, where setErrorMessage turns it on.
	 */
	private final boolean isErrorResponse;

	public boolean isErrorResponse() {
		return isErrorResponse;
	}

	public Option<String> getErrorMessage() {
		return errorMessage;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getClientId() {
		return clientId;
	}

	public Option<P2MUri> getUri() {
		return uri;
	}

	public Option<P2MError> getStatus() {
		return status;
	}

	public Option<AndroidJSONValue> getData() {
		return data;
	}

	public Option<Integer> getCounter() {
		return counter;
	}

	public Option<String> getToken() {
		return token;
	}

	public Option<Set<IP2MObject>> getObjects() {
		return objects;
	}

	public Option<Map<Integer, IP2MResourceDesc>> getResources() {
		return resources;
	}

	public Option<Set<Integer>> getInstances() {
		return instances;
	}

	/**
	 * Package-private so responses come from JsonRpcResponseBuilder.build. The ids are checked
	 * first, then the error-only requirements, then each optional builder field is wrapped with
	 * Option.of.
	 */
	JsonRpcResponse2(JsonRpcResponseBuilder builder) {
		Objects.requireNonNull(builder.requestId);
		this.requestId = builder.requestId;
		Objects.requireNonNull(builder.clientId);
		this.clientId = builder.clientId;

		this.isErrorResponse = builder.isErrorResponse;

		// error responses must carry both a status and a message
		if (isErrorResponse) {
			Objects.requireNonNull(builder.status);
			Objects.requireNonNull(builder.errorMessage);
		}

		this.uri = Option.of(builder.uri);
		this.status = Option.of(builder.status);
		this.errorMessage = Option.of(builder.errorMessage);
		this.data = Option.of(builder.data);
		this.counter = Option.of(builder.counter);
		this.token = Option.of(builder.token);
		this.objects = Option.of(builder.objects);
		this.resources = Option.of(builder.resources);
		this.instances = Option.of(builder.instances);
	}

	/**
	 * Lists every field, with the Option-wrapped ones shown through their own toString.
	 */
	@Override
	public String toString() {
		return "JsonRpcResponse{" + "isErrorResponse=" + isErrorResponse
				+ ", requestId='" + requestId + '\'' + ", clientId='"
				+ clientId + '\'' + ", uri=" + uri + ", errorMessage="
				+ errorMessage + ", status=" + status + ", data=" + data
				+ ", counter=" + counter + ", token=" + token + ", objects="
				+ objects + ", resources=" + resources + ", instances="
				+ instances + '}';
	}

}
