/*
 * Combines child conditions so the composite takes the highest status any child reports, with
 * FAILURE lowest and SUCCESS highest. Every child receives each event. A child whose status
 * changed adds its ids to the set for its new status, and getIds returns the set matching the
 * composite's own status. Serialization writes the parent's id and children first, then the
 * success ids, failure ids, status and active ids, and reading must follow that order.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.ACTIVE;
import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.COMPARATOR;
import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.FAILURE;
import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.INACTIVE;
import static com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus.SUCCESS;

import com.dallenia.p2m.plugin.controller_rule.engine.event.TimedEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

/**
 * The <i>compound</i> condition that is valid if <i>any</i> of its sub-conditions are valid.
 */
public final class Any extends CompositeCondition {
    private static final long serialVersionUID = 1L;

    private Set<Integer> successIds;
    private Set<Integer> failureIds;
    private Set<Integer> activeIds;
    private ConditionStatus status;

    /**
     * Constructs a {@code Condition}. This constructor is for deserialization only! No other class
     * should use it!!!
     */
    public Any() {
        // status is left null here and is set only by readExternal.
        successIds = new HashSet<>();
        failureIds = new HashSet<>();
        activeIds = new HashSet<>();
    }

    public Any(int id, Set<? extends Condition> conditions) {
        super(id, conditions);
        successIds = new HashSet<> ();
        failureIds = new HashSet<> ();
        activeIds = new HashSet<> ();
        status = INACTIVE;
    }

    @Override
    public ConditionStatus getStatus() {
        return status;
    }

    @Override
    public Set<Integer> getIds() {
        // Returns the live set rather than a copy; both INACTIVE and FAILURE fall through to
        // failureIds.
        return status == SUCCESS ? successIds : status == ACTIVE ? activeIds : failureIds;
    }

    @Override
	protected void handleEvent(TimedEvent event) {
        // Starting at FAILURE and raising to each child's status yields the maximum: children
        // FAILURE and ACTIVE give ACTIVE, and any SUCCESS gives SUCCESS.
        ConditionStatus newStatus = FAILURE;
        ConditionStatus oldStatus;
        // No child is skipped once a SUCCESS is found, so every child still handles the event.
        for (Condition condition : conditions) {
            oldStatus = condition.getStatus();
            // The handler overload called on the child depends on the event's exact class.
            dispatchEvent(condition, event);
            ConditionStatus lastStatus = condition.getStatus();
            if (COMPARATOR.compare(lastStatus, newStatus) > 0) {
                newStatus = lastStatus;
            }
            // Only a status change in this event adds the child's ids, so an unchanged child
            // contributes nothing.
            if (oldStatus != lastStatus) {
                Set<Integer> ids = condition.getIds();
                if (lastStatus == INACTIVE || lastStatus == FAILURE) {
                    failureIds.addAll(ids);
                } else if (lastStatus == ACTIVE) {
                    activeIds.addAll(ids);
                } else if (lastStatus == SUCCESS) {
                    successIds.addAll(ids);
                }
            }
        }
        setStatus(newStatus);
    }

    private void setStatus(ConditionStatus newStatus) {
        if (newStatus != status) {
            // Only the SUCCESS and ACTIVE sets are emptied when left; failureIds is emptied only
            // on reaching SUCCESS, so it keeps growing across INACTIVE and FAILURE.
            if (status == SUCCESS) {
                successIds.clear();
            } else if (status == ACTIVE) {
                activeIds.clear();
            }
            if (newStatus == SUCCESS) {
                failureIds.clear();
            } // on success the collected failures no longer apply
            status = newStatus;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(successIds);
        out.writeObject(failureIds);
        out.writeObject(status);
        out.writeObject(activeIds);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        successIds = (Set<Integer>) in.readObject();
        failureIds = (Set<Integer>) in.readObject();
        status = (ConditionStatus) in.readObject();
        activeIds = (Set<Integer>) in.readObject();
    }

    @Override
    public String toString() {
        return "Any{" +
                "status=" + status +
                ", conditions=" + conditions +
                '}';
    }
}
