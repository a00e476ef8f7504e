package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <i>compound</i> condition that is valid according to validity of its children.
 */
public abstract class CompositeCondition implements Condition {

    private static final long serialVersionUID = 1L;

    protected int id;

    protected Set<Condition> conditions;
    /**
     * Cached union of the child URIs; it is built on first use and not serialized, so it is
     * rebuilt after readExternal.
     */
    private Set<P2MUri> uris;

    /**
     * Constructs a {@code Condition}. This constructor is for deserialization only! No other class
     * should use it!!!
     */
    public CompositeCondition() {
        // NOOP
    }

    /**
     * Constructs a {@code CompositeCondition} with a given identifier and children. Once created,
     * the composite is unmodifiable.
     *
     * @param id the condition identifier
     * @param conditions the child conditions
     * @throws IllegalArgumentException if {@code conditions} is null, or does not contain at least
     * two conditions
     */
    public CompositeCondition(int id, Set<? extends Condition> conditions) {
        this.id = id;
        setConditions(conditions);
    }

    @Override
    public final void handleEvent(RuleStateChangedEvent event) {
        // Both public event types funnel into a single subclass hook.
        handleEvent((TimedEvent) event);
    }

    @Override
    public final void handleEvent(TimerTriggeredEvent event) {
        handleEvent((TimedEvent) event);
    }

    /**
     * Protected version of {@link #handleEvent(RuleStateChangedEvent)} and
     * {@link #handleEvent(TimerTriggeredEvent)}, as both share the same code anyway. Subclasses are
     * to implement this.
     *
     * @param event the event
     */
    protected abstract void handleEvent(TimedEvent event);

    /**
     * Dispatch an event to the condition, invoking the proper overloaded method depending on the
     * event type.
     *
     * @param t the condition
     * @param event the event
     */
    protected final void dispatchEvent(Condition t, TimedEvent event) {
        // Matches exact classes, so any other TimedEvent type reaches no child.
        Class<?> clazz = event.getClass();
        if (clazz == TimerTriggeredEvent.class) {
            t.handleEvent((TimerTriggeredEvent) event);
        } else if (clazz == RuleStateChangedEvent.class) {
            t.handleEvent((RuleStateChangedEvent) event);
        }
    }

    @Override
    public final long nextDelay(long eventTime) {
        // Returns the smallest positive child delay, or 0 when no child expects a timed change;
        // children at 0, 5000 and 2000 give 2000.
        long result = 0L;
        if (!conditions.isEmpty()) {
            result = Long.MAX_VALUE;
            for (Condition c : conditions) {
                long delay = c.nextDelay(eventTime);
                if (delay > 0 && result > delay) {
                    result = delay;
                }
            }
            // No child gave a positive delay, so 0 signals that no timer is needed.
            if (result == Long.MAX_VALUE) {
                result = 0L;
            }
        }
        return result;
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final Set<P2MUri> getUris() {
        // Children are fixed once set, so the cached union stays valid.
        if (uris == null) {
            uris = new HashSet<>();
            for (Condition c : conditions) {
                uris.addAll(c.getUris());
            }
        }
        return uris;
    }

    /**
     * Returns an immutable view of the child conditions.
     *
     * @return the child conditions
     */
    public Set<Condition> getConditions() {
        return Collections.unmodifiableSet(conditions);
    }

    private void setConditions(Set<? extends Condition> conditions) {
        // At least two distinct, non-null children are required.
        if (conditions == null || conditions.size() < 2) {
            throw new IllegalArgumentException("Composite must contain at least two conditions");
        }
        if (this.conditions != null) {
            this.conditions.clear();
        }
        // LinkedHashSet keeps the caller's iteration order, which decides the order in which
        // children see events.
        this.conditions = new LinkedHashSet<>(conditions.size());
        for (Condition cond : conditions) {
            if (cond == null) {
                throw new IllegalArgumentException("Null element");
            }
            // Rejects children that are equal under equals and hashCode.
            if (!this.conditions.add(cond)) {
                throw new IllegalArgumentException("Duplicated element");
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Subclasses call this first and append their own fields after it.
        out.writeInt(id);
        out.writeObject(conditions);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        conditions = (Set<Condition>) in.readObject();
    }
}
