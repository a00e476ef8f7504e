package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.ACTIVE;
import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.FAILURE;
import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.INACTIVE;
import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.SUCCESS;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Set;

/**
 * A condition that decorates another condition and requires it to be verified a given number of
 * times within a sliding window of a given duration.
 */
public final class Counter implements Condition {

    private static final long serialVersionUID = 1L;

    private int targetCount;
    private long period;
    private Condition condition;
    private int id;

    /**
     * Times at which the wrapped condition entered SUCCESS, oldest first, trimmed to the period
     * window.
     */
    private ArrayList<Long> eventTimes;
    private ConditionStatus status;

    /**
     * Constructs a {@code Condition}. This constructor is for deserialization only! No other class
     * should use it!!!
     */
    public Counter() {
        // NOOP
    }

    /**
     * Constructs a {@code Counter} condition, required to verify {@code condition} at least
     * {@code targetCount} times in a period of {@code period} milliseconds.
     *
     * @param id the condition's identifier
     * @param condition the controlled condition
     * @param targetCount the target number of times condition is to be verified
     * @param period the period inside which condition is to be verified targetCount times
     */
    public Counter(int id, Condition condition, int targetCount, long period) {
        this.id = id;
        this.condition = condition;
        // A targetCount of 0 or less makes the first update SUCCESS, because a count of 0 already
        // meets it.
        this.targetCount = targetCount;
        this.period = period;
        this.eventTimes = new ArrayList<> ();
        status = INACTIVE;
    }

    @Override
    public ConditionStatus getStatus() {
        return status;
    }

    @Override
    public Set<Integer> getIds() {
        // IDs come straight from the wrapped condition; Counter adds none of its own.
        return condition.getIds();
    }

    @Override
    public void handleEvent(RuleStateChangedEvent event) {
        handleEvent((TimedEvent) event);
    }

    @Override
    public void handleEvent(TimerTriggeredEvent event) {
        handleEvent((TimedEvent) event);
    }

    /**
     * Shared handling of {@link #handleEvent(RuleStateChangedEvent)} and
     * {@link #handleEvent(TimerTriggeredEvent)}, as both share the same code anyway.
     *
     * @param event the event
     */
    private void handleEvent(TimedEvent event) {
        // The status is read before dispatch, so only a transition into SUCCESS is counted, not
        // every event that finds it still successful.
        ConditionStatus oldStatus = condition.getStatus();
        Class<?> clazz = event.getClass();
        if (clazz == TimerTriggeredEvent.class) {
            condition.handleEvent((TimerTriggeredEvent) event);
        } else if (clazz == RuleStateChangedEvent.class) {
            condition.handleEvent((RuleStateChangedEvent) event);
        }
        long eventTime = event.getTimestamp();
        ConditionStatus newStatus = condition.getStatus();
        if (oldStatus != SUCCESS && newStatus == SUCCESS) {
            eventTimes.add(eventTime);
        }
        // drop the oldest times that fell out of the period window
        while (eventTimes.size() > 0 && eventTime - eventTimes.get(0) > period) {
            // The window boundary is inclusive: with period 60000, a time of 1000 survives an
            // event at 61000 and is dropped at 61001.
            eventTimes.remove(0);
        }
        updateStatus(newStatus);
    }

    private void updateStatus(ConditionStatus cond) {
        int currentCount = eventTimes.size();
        ConditionStatus newStatus = status;
        // Reaching the target count wins from any status, including FAILURE.
        if (currentCount >= targetCount) {
            newStatus = SUCCESS;
        } else if (status == ACTIVE) {
            if (cond == FAILURE) {
                newStatus = FAILURE;
            }
        } else {
            // From INACTIVE, FAILURE or SUCCESS, the status follows the count: any recorded
            // success gives ACTIVE and none gives INACTIVE.
            newStatus = currentCount > 0 ? ACTIVE : INACTIVE;
        }
        status = newStatus;
    }

    @Override
    public long nextDelay(long eventTime) {
        // The wrapped condition's own timer comes first; the window expiry applies only when that
        // timer is 0.
        long result = condition.nextDelay(eventTime);
        if (result == 0 && eventTimes.size() > 0) {
            // This is the delay until the oldest time leaves the window; oldest 1000, event 30000
            // and period 60000 give 31001.
            result = eventTimes.get(0) - eventTime + period + 1;
        }
        return result;
    }

    @Override
    public Set<P2MUri> getUris() {
        return condition.getUris();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Write order must match readExternal field for field.
        out.writeInt(targetCount);
        out.writeInt(id);
        out.writeLong(period);
        out.writeObject(condition);
        out.writeObject(eventTimes);
        out.writeObject(status);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        targetCount = in.readInt();
        id = in.readInt();
        period = in.readLong();
        condition = (Condition) in.readObject();
        eventTimes = (ArrayList<Long>) in.readObject();
        status = (ConditionStatus) in.readObject();
    }

    @Override
    public String toString() {
        return "Counter{" +
                "status=" + status +
                ", id=" + id +
                ", targetCount=" + targetCount +
                ", currentCount=" + eventTimes.size() +
                ", period=" + period +
                ", condition=" + condition +
                '}';
    }

}
