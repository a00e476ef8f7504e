/*
 * Holds the request id and client id of a bootstrap call as a mutable pair.
 * JsonRpcCodec.toJsonBootstrap puts the client id in params and the request id in the envelope.
 */
package com.dallenia.p2m.sdk.transport.json;

public class BootstrapRequest {
    private String requestId;

    private String clientId;

    public BootstrapRequest(final String requestId, final String clientId) {
        this.requestId = requestId;
        this.clientId = clientId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }
    
    /**
     * Both values are quoted, so a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "BootstrapRequest{" +
                "Request Id: '" + requestId + '\'' +
                ", Client Id: '" + clientId + '\'' +
                '}';
    }
}
