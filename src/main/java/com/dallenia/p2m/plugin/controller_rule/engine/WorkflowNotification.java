package com.dallenia.p2m.plugin.controller_rule.engine;

import com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus;
import com.dallenia.p2m.util.Objects;

import java.util.Set;

/**
 * Describes one condition status change of a workflow, handed to the status reporter. The
 * causingConditions set is stored as given, not copied.
 */
public final class WorkflowNotification {

    private final String senderId;
    /**
     * The new condition status.
     */
    private final ConditionStatus status;
    private final Set<Integer> causingConditions;
    /**
     * Same clock as the event timestamps that produced the change.
     */
    private final long eventTime;

    /**
     * Creates a new WorkflowNotification instance.
     *
     * @param senderId          sender Id to tag the notifications with
     * @param status            the new condition status
     * @param causingConditions IDs of the conditions that caused the change
     * @param eventTime         time when the status changed
     */
    public WorkflowNotification(String senderId, ConditionStatus status, Set<Integer> causingConditions,
                                long eventTime) {
        // senderId may be null; status and causingConditions must not be.
        this.senderId = senderId;
        this.status = Objects.requireNonNull(status);
        this.causingConditions = Objects.requireNonNull(causingConditions);
        this.eventTime = eventTime;
    }

    public String getSenderId() {
        return senderId;
    }

    public ConditionStatus getStatus() {
        return status;
    }

    public Set<Integer> getCausingConditions() {
        return causingConditions;
    }

    public long getEventTime() {
        return eventTime;
    }

    @Override
    public String toString() {
        return "WorkflowNotification{" +
            "senderID=" + senderId +
            ", status=" + status +
            ", causingConditions=" + causingConditions +
            ", eventTime=" + eventTime +
            '}';
    }
}
