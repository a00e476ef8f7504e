/*
 * Result of a dispatched Request: the URI it applies to, the status the object manager returned,
 * and, for READ, one of three payloads. RequestDispatcher chooses the payload by how far the URI
 * reaches; the payloads it does not set stay null.
 */
package com.dallenia.p2m.sdk.core.request;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

public final class Response {
	private final P2MUri uri;
	private P2MError error;
	private P2MValue value;
	private P2MObjInstanceValue instanceValue;
	private P2MObjectValue objectValue;

	/**
	 * For CREATE, this uri is the new instance's location rather than the URI that was requested.
	 */
	public Response(P2MUri uri, P2MError error) {
		this.uri = uri;
		this.error = error;
	}

	public P2MUri getUri() {
		return uri;
	}

	public P2MError getError() {
		return error;
	}
	
	public P2MValue getValue() {
		return value;
	}
	
	public P2MObjInstanceValue getInstanceValue() {
		return instanceValue;
	}
	
	public P2MObjectValue getObjectValue() {
		return objectValue;
	}

	public void setValue(P2MValue value) {
		this.value = value;
	}

	public void setInstanceValue(P2MObjInstanceValue instanceValue) {
		this.instanceValue = instanceValue;
	}

	public void setObjectValue(P2MObjectValue objectValue) {
		this.objectValue = objectValue;
	}
	
}
