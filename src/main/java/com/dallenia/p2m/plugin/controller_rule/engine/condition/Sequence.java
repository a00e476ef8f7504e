package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.helper.DwellTimeHelper;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered chain of conditions. Each must succeed and then turn off, and the next must turn on
 * before the dwell period runs out, or the chain fails and restarts at the first condition.
 */
public final class Sequence implements Condition {

  private static final long serialVersionUID = 1L;

  private int sequenceId;
  private List<Condition> conditions;
  private List<Long> periods;
  private int index;

  private Condition current;
  private Set<P2MUri> uris;
  /**
   * Holds the ids of the condition that drove the latest transition. It is not serialized, but
   * readExternal runs on a no-arg instance, so the initializer leaves it empty.
   */
  private Set<Integer> conditionIds = new LinkedHashSet<>();

  private DwellTimeHelper dwellHelper;
  private ConditionStatus status;
  private SequenceState state;

  public Sequence() {
  }

  public Sequence(int sequenceId, List<Condition> conditions, List<Long> seqPeriods) {
    this.sequenceId = sequenceId;
    this.conditions = conditions;
    // Periods are checked before sizes, so a null list or a null or negative entry is reported
    // first. The list is stored as given, not copied.
    this.periods = validatePeriods(seqPeriods);

    if (conditions.size() < 2) {
      throw new IllegalArgumentException(
          "Requires at least 2 conditions. Conditions size: " + conditions.size());
    }
    // One period per gap between conditions: 3 conditions need exactly 2 periods.
    if (seqPeriods.size() != conditions.size() - 1) {
      throw new IllegalArgumentException(
          "Invalid periods. Size: " + seqPeriods.size()
          + ", conditions size: " + conditions.size());
    }

    index = 0;
    current = conditions.get(index);
    // The dwell is not started here; it only runs once WAITING_ON begins.
    dwellHelper = new DwellTimeHelper(seqPeriods.get(index));
    state = SequenceState.CONDITION;
    status = ConditionStatus.INACTIVE;
  }

  @Override
  public ConditionStatus getStatus() {
    return status;
  }

  @Override
  public void handleEvent(RuleStateChangedEvent event) {
    // Events for URIs the current condition does not watch are dropped, even when a later
    // condition watches them.
    if (current.getUris().contains(event.getUri())) {
      ConditionStatus old = current.getStatus();
      current.handleEvent(event);
      transition(old, current.getStatus(), event.getTimestamp());
    }
  }

  @Override
  public void handleEvent(TimerTriggeredEvent event) {
    // Timer events reach the current condition without any URI filter.
    ConditionStatus old = current.getStatus();
    current.handleEvent(event);
    transition(old, current.getStatus(), event.getTimestamp());
  }

  @Override
  public long nextDelay(long timestamp) {
    if (state == SequenceState.CONDITION) {
      return current.nextDelay(timestamp);
    } else if (state == SequenceState.WAITING_ON) {
      return dwellHelper.remainingDwell(timestamp);
    } else {
      // WAITING_OFF waits only for the condition's own change, so it reports 0, as an unstarted or
      // elapsed dwell does.
      return 0;
    }
  }

  void transition(ConditionStatus currentStatus, ConditionStatus newStatus, long eventTime) {
    // Collect ids before they can potentially go away
    conditionIds.clear();
    conditionIds.addAll(current.getIds());

    ConditionStatus newSequenceStatus = this.status;
    if (state == SequenceState.CONDITION) {
      // Ignore the event unless it changed status
      if (currentStatus != newStatus) {
        // Update the Sequence status
        if (newStatus == ConditionStatus.SUCCESS) {
          if (isLastCondition()) {
            // If there are no more conditions we
            // set sequence to SUCCESS
            newSequenceStatus = ConditionStatus.SUCCESS;
          } else {
            // There are more conditions to be satisfied.
            // Set sequence to ACTIVE, and wait for the
            // condition to turn off
            newSequenceStatus = ConditionStatus.ACTIVE;
            state = SequenceState.WAITING_OFF;
          }
        } else if (newStatus == ConditionStatus.ACTIVE
            && ConditionStatus.COMPARATOR.compare(newStatus, currentStatus) > 0) {
          // The condition changed state (ACTIVE)
          // Continue waiting for the condition event
          newSequenceStatus = ConditionStatus.ACTIVE;
        } else {
          // A sequence that had succeeded becomes INACTIVE, otherwise it fails
          if (this.status == ConditionStatus.SUCCESS) {
            newSequenceStatus = ConditionStatus.INACTIVE;
          } else {
            newSequenceStatus = ConditionStatus.FAILURE;
          }
          // Reset sequence to first condition
          reset();
        }
      }
    } else if (state == SequenceState.WAITING_OFF) {
      if (newStatus == ConditionStatus.INACTIVE) {
        // Condition is now off, move to the next one
        advance();
        // The start time is normally 0 here, so start records eventTime.
        dwellHelper.start(eventTime);
        state = SequenceState.WAITING_ON;

        if (current.getStatus() == ConditionStatus.SUCCESS) {
          // We already reached the next condition
          status = newSequenceStatus;
          // The next condition already succeeded, so this re-enters in WAITING_ON and lets that
          // branch handle it.
          transition(newStatus, ConditionStatus.SUCCESS, eventTime);
          newSequenceStatus = this.status;
        } else {
          // If not, then check if the dwell time has been exceeded
          if (dwellHelper.hasDwelled(eventTime)) {
            // If the next condition failed to turn ON within the specified
            // period, then sequence FAILS
            reset();
            // With a period of 0 the check above passes at once, so the sequence fails unless the
            // next condition had already succeeded.
            newSequenceStatus = ConditionStatus.FAILURE;
            state = SequenceState.CONDITION;
          }
        }
      }
    } else if (state == SequenceState.WAITING_ON) {
      // Any status the comparator ranks above INACTIVE counts as the next condition turning on.
      // The dwell is cleared so the next WAITING_ON starts fresh.
      if (ConditionStatus.COMPARATOR.compare(newStatus, ConditionStatus.INACTIVE) > 0) {
        // Continue waiting for the next condition event
        dwellHelper.reset();
        state = SequenceState.CONDITION;

        // The last condition succeeding completes the sequence
        if (isLastCondition() && newStatus == ConditionStatus.SUCCESS) {
          newSequenceStatus = ConditionStatus.SUCCESS;
        }
      } else {
        // The next condition didn't turn ON within the specified period
        if (dwellHelper.hasDwelled(eventTime)) {
          reset();
          state = SequenceState.CONDITION;
          newSequenceStatus = ConditionStatus.FAILURE;
        }
      }
    } else {
      // Only reachable if a new SequenceState constant is added.
      throw new IllegalStateException("Unhandled sequence state " + state);
    }
    this.status = newSequenceStatus;
  }

  @Override
  public int getId() {
    return sequenceId;
  }

  @Override
  public Set<Integer> getIds() {
    // Only a full success reports the ids of every condition, in a new set.
    if (status == ConditionStatus.SUCCESS) {
      Set<Integer> ids = new HashSet<>();
      for (Condition c : conditions) {
        ids.addAll(c.getIds());
      }
      return ids;
    } else {
      // This is the live field, which is cleared and refilled on every transition.
      return conditionIds;
    }
  }

  @Override
  public Set<P2MUri> getUris() {
    // Built lazily and never serialized, so it is rebuilt after readExternal.
    if (uris == null) {
      uris = new HashSet<>();
      for (Condition condition : conditions) {
        uris.addAll(condition.getUris());
      }
    }
    return uris;
  }

  private void reset() {
    // Reset to first condition
    index = 0;
    current = conditions.get(index);
    // setMinDwellTime also clears the start time, so a reset leaves no dwell running.
    dwellHelper.setMinDwellTime(periods.get(index));
  }

  private void advance() {
    if (isLastCondition()) {
      throw new IllegalStateException("Last repetition");
    }
    index++;
    current = conditions.get(index);
    // The gap just entered precedes the new condition, so its period is at index - 1, which is
    // always in bounds because periods is one shorter than conditions.
    dwellHelper.setMinDwellTime(periods.get(index - 1));
  }

  private boolean isLastCondition() {
    return index == conditions.size() - 1;
  }

  public List<Long> getPeriods() {
    // A read-only view of the caller's list, so later changes to that list show through.
    return Collections.unmodifiableList(periods);
  }

  private static List<Long> validatePeriods(List<Long> periods) {
    if (periods == null) {
      throw new IllegalArgumentException("List is null");
    }
    for (Long v : periods) {
      if (v == null) {
        throw new IllegalArgumentException("Elem is null");
      }
      if (v < 0) {
        throw new IllegalArgumentException("Elem is negative");
      }
    }
    return periods;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The order must match readExternal. current, uris and conditionIds are not written.
    out.writeInt(sequenceId);
    out.writeObject(conditions);
    out.writeObject(periods);
    out.writeInt(index);
    out.writeObject(dwellHelper);
    out.writeObject(status);
    out.writeObject(state);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    sequenceId = in.readInt();
    conditions = (List<Condition>) in.readObject();
    periods = (List<Long>) in.readObject();
    index = in.readInt();
    dwellHelper = (DwellTimeHelper) in.readObject();
    status = (ConditionStatus) in.readObject();
    state = (SequenceState) in.readObject();
    // current is derived from index rather than stored.
    current = conditions.get(index);
  }

  @Override
  public String toString() {
    return "Sequence{status=" + status + ", conditions=" + conditions
         + ", periods=" + periods + "}";
  }
}
