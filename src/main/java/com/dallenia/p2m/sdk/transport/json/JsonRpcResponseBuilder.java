/*
 * Collects the fields of a JsonRpcResponse2 through chained setters that each return this. build
 * passes the builder itself to the response constructor, which reads its package-private fields.
 * Request and client ids must be set before build, while the remaining fields may stay null. A
 * second constructor copies an existing response back into a builder so a changed copy can be
 * built.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

import java.util.Map;
import java.util.Set;

public final class JsonRpcResponseBuilder {

	String requestId;
	String clientId;

	P2MUri uri;
	P2MError status;
	AndroidJSONValue data;
	Integer counter;
	String token;
	Set<IP2MObject> objects;
	Map<Integer, IP2MResourceDesc> resources;
	Set<Integer> instances;

	boolean isErrorResponse;
	String errorMessage;

	public JsonRpcResponseBuilder() { }

	/**
	 * Copies the ids unconditionally and each Option only when it is defined, leaving absent ones
	 * null. The error message goes last through setErrorMessage, so the error flag is rebuilt from
	 * the message rather than copied.
	 */
	public JsonRpcResponseBuilder(JsonRpcResponse2 response) {
		setRequestId(response.requestId);
		setClientId(response.clientId);

		if (response.uri.isDefined()) {
			setUri(response.uri.get());
		}

		if (response.status.isDefined()) {
			setStatus(response.status.get());
		}

		if (response.data.isDefined()) {
			setData(response.data.get());
		}

		if (response.counter.isDefined()) {
			setCounter(response.counter.get());
		}

		if (response.token.isDefined()) {
			setToken(response.token.get());
		}

		if (response.objects.isDefined()) {
			setObjects(response.objects.get());
		}

		if (response.resources.isDefined()) {
			setResources(response.resources.get());
		}

		if (response.instances.isDefined()) {
			setInstances(response.instances.get());
		}

		if (response.errorMessage.isDefined()) {
			setErrorMessage(response.errorMessage.get());
		}
	}

	/**
	 * Each call constructs a new response from the builder's current fields, so one builder can
	 * produce several responses.
	 */
	public JsonRpcResponse2 build() {
		return new JsonRpcResponse2(this);
	}

	public JsonRpcResponseBuilder setRequestId(String requestId) {
		this.requestId = requestId;
		return this;
	}

	public JsonRpcResponseBuilder setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public JsonRpcResponseBuilder setUri(P2MUri uri) {
		this.uri = uri;
		return this;
	}

	public JsonRpcResponseBuilder setStatus(P2MError status) {
		this.status = status;
		return this;
	}

	public JsonRpcResponseBuilder setData(AndroidJSONValue data) {
		this.data = data;
		return this;
	}

	/**
	 * Takes a primitive int, so once the counter is set it is boxed and cannot be cleared back to
	 * null.
	 */
	public JsonRpcResponseBuilder setCounter(int counter) {
		this.counter = counter;
		return this;
	}

	public JsonRpcResponseBuilder setToken(String token) {
		this.token = token;
		return this;
	}

	public JsonRpcResponseBuilder setObjects(Set<IP2MObject> objects) {
		this.objects = objects;
		return this;
	}

	public JsonRpcResponseBuilder setResources(Map<Integer, IP2MResourceDesc> resources) {
		this.resources = resources;
		return this;
	}

	public JsonRpcResponseBuilder setInstances(Set<Integer> instances) {
		this.instances = instances;
		return this;
	}

	// setting an error message marks the response as an error response
	public JsonRpcResponseBuilder setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		// No setter turns the flag off again, and with the flag on, build also requires a status.
		this.isErrorResponse = true;
		return this;
	}

}
