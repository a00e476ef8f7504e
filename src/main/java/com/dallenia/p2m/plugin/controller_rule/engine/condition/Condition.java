package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;

import java.io.Externalizable;
import java.util.Set;

/**
 * Represents a condition. This is the basic entity; composite conditions and decorated
 * conditions are all Conditions.
 */
public interface Condition extends Externalizable {

    /**
     * Returns the current status of the {@code Condition}.
     *
     * @return the status of the {@code Condition}
     */
    ConditionStatus getStatus();

    /**
     * Notify a change in the state of a Rule upon which this condition depends.
     *
     * @param event the event
     */
    void handleEvent(RuleStateChangedEvent event);

    /**
     * Notify the passing of time to the {@code Condition}.
     *
     * @param event the event
     */
    void handleEvent(TimerTriggeredEvent event);

    /**
     * Returns the ids collected for the current status of the condition. {@link Any} and
     * {@link All} gather them from their children.
     *
     * @return the ids for the current status.
     */
    Set<Integer> getIds();

    /**
     * Returns the time after which a call to handleEvent(TimerTriggeredEvent) may change the state
     * of the condition, assuming that no call to handleEvent(RuleStateChangedEvent) occurs.
     * Compound conditions query their children and choose the earliest positive value.
     *
     * @param eventTime the timestamp (milliseconds) of the event for which this condition was woken
     * up.
     *
     * @return the time in milliseconds, counted from {@code eventTime}, at which the
     * {@code Condition} may change its state, 0 if the condition will not change state
     */
    long nextDelay(long eventTime);

    /**
     * Returns the identifier of the condition.
     *
     * @return the ID of the Condition.
     */
    int getId();

    /**
     * Gets the set of URIs referenced by this condition.
     *
     * @return the URIs of this condition.
     */
    Set<P2MUri> getUris();

}
