/*
 * Follows one rule, picked by its URI, through disable, deactivate and activate events, keeping a
 * SingleState and a ConditionStatus derived from each state change. Activation starts a dwell
 * timer, and the condition completes either at once, when the dwell has already passed, or on a
 * later timer event. nextDelay tells how long remains until then. updateStatus compares the state
 * before and after each event and keeps the old status when no case matches.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.helper.DwellTimeHelper;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.util.Objects;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Set;

public final class Single implements Condition {

  private static final long serialVersionUID = 1L;

  private int conditionId;
  private P2MUri uri;

  private SingleState state;
  private ConditionStatus status;
  private DwellTimeHelper dwell;

  public Single() {
  }

  public Single(int conditionId, P2MUri uri, long dwellTime) {
    this.conditionId = conditionId;
    this.uri = Objects.requireNonNull(uri);
    this.state = SingleState.DISABLED;
    this.status = ConditionStatus.INACTIVE;
    this.dwell = new DwellTimeHelper(dwellTime);
  }

  @Override
  public ConditionStatus getStatus() {
    return status;
  }

  @Override
  public void handleEvent(RuleStateChangedEvent event) {
    // Events for other URIs are ignored, so neither state nor status changes for them.
    if (event.getUri().equals(uri)) {
      long timestamp = event.getTimestamp();
      SingleState previousState = this.state;

      if (event.getState() == RuleState.RULE_DISABLED) {
        // Both off transitions clear the dwell start, so a later activation times the dwell from
        // its own timestamp.
        if (this.state != SingleState.DISABLED) {
          this.state = SingleState.DISABLED;
          dwell.reset();
        }
      } else if (event.getState() == RuleState.RULE_DEACTIVATED) {
        if (this.state != SingleState.INACTIVE) {
          this.state = SingleState.INACTIVE;
          dwell.reset();
        }
      } else if (event.getState() == RuleState.RULE_ACTIVATED) {
        // Once COMPLETED, further activations are ignored and the condition stays satisfied until
        // a deactivate or disable event. While already ACTIVE, start keeps the first timestamp, so
        // a repeated activation does not extend the wait.
        if (this.state != SingleState.COMPLETED) {
          this.state = SingleState.ACTIVE;
          dwell.start(timestamp);

          // If the dwell time has already elapsed, we can complete immediately
          if (dwell.hasDwelled(timestamp)) {
            this.state = SingleState.COMPLETED;
          }
        }
      }

      updateStatus(previousState);
    }
  }

  @Override
  public void handleEvent(TimerTriggeredEvent event) {
    long timestamp = event.getTimestamp();
    SingleState previousState = this.state;

    if (this.state == SingleState.ACTIVE && dwell.hasDwelled(timestamp)) {
      this.state = SingleState.COMPLETED;
    }

    updateStatus(previousState);
  }

  /**
   * Maps the transition to a status. DISABLED or INACTIVE to ACTIVE gives ACTIVE. ACTIVE to
   * INACTIVE or DISABLED gives FAILURE. Any change into COMPLETED gives SUCCESS. COMPLETED to
   * INACTIVE or DISABLED gives INACTIVE. Other moves, such as DISABLED to INACTIVE, keep the
   * previous status.
   */
  private void updateStatus(SingleState previousState) {
    boolean isActive = ((previousState == SingleState.DISABLED
            || previousState == SingleState.INACTIVE)
                && this.state == SingleState.ACTIVE);

    boolean isFailure = (previousState == SingleState.ACTIVE
            && (this.state == SingleState.INACTIVE
            || this.state == SingleState.DISABLED));

    boolean isSuccess = (previousState != this.state
                && this.state == SingleState.COMPLETED);

    boolean isInactive = ((previousState == SingleState.COMPLETED)
                && (this.state == SingleState.DISABLED
                    || this.state == SingleState.INACTIVE));

    ConditionStatus oldStatus = status;

    status = (isActive ? ConditionStatus.ACTIVE
              : isFailure ? ConditionStatus.FAILURE
                : isSuccess ? ConditionStatus.SUCCESS
                  : isInactive ? ConditionStatus.INACTIVE
                    : oldStatus);
  }

  @Override
  public long nextDelay(long timestamp) {
    // Returns 0 when the dwell has not started or has already elapsed.
    return dwell.remainingDwell(timestamp);
  }

  @Override
  public final Set<Integer> getIds() {
    return Collections.singleton(conditionId);
  }

  @Override
  public final Set<P2MUri> getUris() {
    return Collections.singleton(uri);
  }

  @Override
  public int getId() {
    return conditionId;
  }

  public P2MUri getUri() {
    return uri;
  }

  public long getDwellTime() {
    return dwell.getMinDwellTime();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(conditionId);
    out.writeObject(uri);
    out.writeObject(state);
    out.writeObject(dwell);
    out.writeObject(status);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    conditionId = in.readInt();
    uri = (P2MUri) in.readObject();
    state = (SingleState) in.readObject();
    dwell = (DwellTimeHelper) in.readObject();
    status = (ConditionStatus) in.readObject();
  }

  @Override
  public String toString() {
    return "Single{status=" + status + ", uri=" + uri
              + ", id=" + conditionId + ", dwellTime=" + dwell.getMinDwellTime() + "}";
  }
}
