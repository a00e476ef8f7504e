/*
 * Carries one call into RequestDispatcher.dispatch: the target URI and method, plus the payload
 * the dispatcher picks by method and URI. That payload is a single value for resource writes, or
 * an instance value for creates and instance writes.
 */
package com.dallenia.p2m.sdk.core.request;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;

public final class Request {
	private P2MUri uri;
	/**
	 * Fixed at construction, while the URI and both payloads can be replaced afterwards.
	 */
	private final P2MMethod method;
	private P2MValue value;
	private P2MObjInstanceValue instanceValue;
	
	public Request(P2MUri uri, P2MMethod method) {
		this.uri = uri;
		this.method = method;
	}

	public P2MUri getUri() {
		return uri;
	}

	public P2MMethod getMethod() {
		return method;
	}

	public P2MValue getValue() {
		return value;
	}

	public P2MObjInstanceValue getInstanceValue() {
		return instanceValue;
	}

	public void setUri(P2MUri uri) {
		this.uri = uri;
	}
	
	public void setValue(P2MValue value) {
		this.value = value;
	}

	public void setInstanceValue(P2MObjInstanceValue instanceValue) {
		this.instanceValue = instanceValue;
	}

}
