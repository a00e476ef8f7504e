/*
 * Collects a server reply's request id, status string and carried commands, filled by
 * JsonRpcCodec.parseResponse through the setters and addCommand.
 */
package com.dallenia.p2m.sdk.transport.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonRpcResponse {

    private String requestId;

    private String status = "P2M_203_NOT_MODIFIED";

    private List<JsonRpcRequest> commands = new ArrayList<JsonRpcRequest>();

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

    public List<JsonRpcRequest> getCommands() {
        // Returns a read-only view, so later addCommand calls show through but callers cannot
        // change the list.
        return Collections.unmodifiableList(commands);
    }

    public void addCommand(JsonRpcRequest command) {
        commands.add(command);
    }
}
