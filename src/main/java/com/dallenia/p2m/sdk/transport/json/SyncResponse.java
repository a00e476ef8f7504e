/*
 * Starts with a not-modified status and an empty item list. The setters and addItem fill it in,
 * and the status keeps that default until setStatus is called.
 */
package com.dallenia.p2m.sdk.transport.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the request id, status and request items of a Sync response.
 */
@SuppressWarnings("UnusedDeclaration")
public final class SyncResponse {

    private String requestId;
    private String status ="P2M_203_NOT_MODIFIED";
    private List<JsonRpcRequest> items = new ArrayList<>();

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns a read-only view, so items can be added only via addItem; the view still shows later
     * additions.
     */
    public List<JsonRpcRequest> getItems() {
        return Collections.unmodifiableList(this.items);
    }

    public void addItem(JsonRpcRequest jsonRpcRequest) {
        this.items.add(jsonRpcRequest);
    }
}
