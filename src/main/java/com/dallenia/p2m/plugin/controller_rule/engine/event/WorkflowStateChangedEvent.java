/*
 * Immutable event reporting that the workflow with a numeric id switched to ENABLED or DISABLED at
 * a timestamp. A flag records whether the server initiated the change. The state passes through
 * Objects.requireNonNull, while the id and the flag are plain primitives.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.event;

import com.dallenia.p2m.util.Objects;

public final class WorkflowStateChangedEvent extends TimedEvent {

  private final int workflowId;
  private final WorkflowState state;
  private final boolean serverInitiated;

  public WorkflowStateChangedEvent(
    int workflowId, WorkflowState state, long timestamp, boolean serverInitiated) {
    super(timestamp);
    this.workflowId = workflowId;
    this.state = Objects.requireNonNull(state);
    this.serverInitiated = serverInitiated;
  }

  /**
   * Shorter form for changes not marked as server-initiated; it delegates with serverInitiated set
   * to false.
   */
  public WorkflowStateChangedEvent(int workflowId, WorkflowState state, long timestamp) {
    this(workflowId, state, timestamp, false);
  }

  public int getWorkflowId() {
    return workflowId;
  }

  public WorkflowState getState() {
    return state;
  }

  public boolean isServerInitiated() {
    return serverInitiated;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("WorkflowStateChanged{");
    sb.append("workflowId=").append(workflowId);
    sb.append(", state=").append(state);
    sb.append(", timestamp=").append(timestamp);
    sb.append(", serverInitiated=").append(serverInitiated);
    sb.append('}');
    return sb.toString();
  }
}
