/*
 * Routes a Request to the P2MObjectManager by its method and by how much of the URI is set, then
 * wraps the manager's status and any read value in a Response. The object descriptor is looked up
 * once from the URI's object id and shared by the branches that build references. Writes also pass
 * the operation flags given at construction.
 */
package com.dallenia.p2m.sdk.core.request;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MObjectManager;
import com.dallenia.p2m.sdk.core.ObjectInstanceRef;
import com.dallenia.p2m.sdk.core.ObjectRef;
import com.dallenia.p2m.sdk.core.ResourceRef;

public final class RequestDispatcher {
	private final P2MObjectManager store;
	/**
	 * Handed unchanged to both write calls; create, delete and read calls do not take it.
	 */
	private final int operationFlags;

	public RequestDispatcher(P2MObjectManager store, int operationFlags) {
		this.store = store;
		this.operationFlags = operationFlags;
	}
	
	public Response dispatch(Request request) {
		Response response;
		P2MUri uri = request.getUri();
		P2MMethod method = request.getMethod();

		IP2MObject descriptor = store.findObject(uri.getObjectId());

		switch (method) {
		case CREATE:
			CreateResult createResult = store.createInstance(uri, descriptor, request.getInstanceValue());
			// CREATE answers with the location the manager reports instead of the request URI, so
			// the caller learns where the new instance lives.
			response = new Response(createResult.getLocation(), createResult.getStatus());
			break;
		case DELETE:
			P2MError errorDelete = store.deleteInstance(uri);
			response = new Response(uri, errorDelete);
			break;
		case WRITE:
			P2MError errorWrite;
			// With a resource id set, only that resource is written, from getValue, using the
			// definition found in the descriptor's resource map under that id. Otherwise the whole
			// instance is written from getInstanceValue, so the request must carry the payload
			// that matches its URI.
			if (uri.isResourceSet()) {
				ResourceRef resource = new ResourceRef(descriptor, uri.getInstanceId(), descriptor.getResources().get(uri.getResourceId()));
				errorWrite = store.writeResource(resource, request.getValue(), operationFlags);
			} else {
				ObjectInstanceRef instance = new ObjectInstanceRef(descriptor, uri.getInstanceId());
				errorWrite = store.writeInstance(instance, request.getInstanceValue(), operationFlags);
			}
			response = new Response(uri, errorWrite);
			break;
		case READ:
			// READ narrows from most to least specific: a resource gives a single value, an
			// instance gives an instance value, and an object id alone reads the whole object.
			// Only the matching field of the Response is filled; the other two stay null.
			if (uri.isResourceSet()) {
				ResourceRef resource = new ResourceRef(descriptor, uri.getInstanceId(), descriptor.getResources().get(uri.getResourceId()));
				ReadResult<P2MValue> result = store.readResource(resource);
				response = new Response(uri, result.getStatus());
				response.setValue(result.getValue());
			} else {
				if (uri.isInstanceSet()) {
					ObjectInstanceRef instance = new ObjectInstanceRef(descriptor, uri.getInstanceId());
					ReadResult<P2MObjInstanceValue> result = store.readInstanceValue(instance);
					response = new Response(uri, result.getStatus());
					response.setInstanceValue(result.getValue());
				} else {
					ReadResult<P2MObjectValue> result = store.readObjectValue(new ObjectRef(descriptor));
					response = new Response(uri, result.getStatus());
					response.setObjectValue(result.getValue());
				}
			}
			break;
		default:
			// Any other method ends in IllegalArgumentException instead of a Response.
			throw new IllegalArgumentException("Unsupported method " + method);
		}		

		return response;
	}
	
}
