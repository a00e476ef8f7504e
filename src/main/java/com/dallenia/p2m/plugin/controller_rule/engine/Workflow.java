/*
 * Holds a rule-engine workflow: an id, a condition, the actions to run when the condition turns to
 * success (on) or leaves it (off), and a free-form name. WorkflowHandler reads the condition and
 * action lists to drive transitions and stores its latest sender id in the name. Serialization
 * writes the fields in a fixed order that readExternal mirrors.
 */
package com.dallenia.p2m.plugin.controller_rule.engine;

import com.dallenia.p2m.plugin.controller_rule.engine.condition.Condition;
import com.dallenia.p2m.util.Objects;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Workflow implements Externalizable {

    private static final long serialVersionUID = 1L;
    private int id;
    private Condition condition;
    /**
     * Both action lists start empty, so a workflow built with only an id and a condition runs no
     * actions.
     */
    private List<Action> onActions = new ArrayList<>();
    private List<Action> offActions = new ArrayList<>();
    private String name;

    public Workflow() {
        // Required for Externalizable
    }

    public Workflow(int id, Condition condition) {
        this.id = id;
        // The condition must be non-null, because equals and hashCode call it without a null
        // check.
        this.condition = Objects.requireNonNull(condition);
    }
    
    public Workflow(int id, Condition condition, List<Action> onActions, List<Action> offActions) {
    	this(id, condition);
        // Unlike the setters, this stores the given lists without a null check; equals and
        // hashCode tolerate null lists.
        this.onActions = onActions;
        this.offActions = offActions;
    }

    public void setOnActions(List<Action> onActions) {
        this.onActions = Objects.requireNonNull(onActions);
    }

    public void setOffActions(List<Action> offActions) {
        this.offActions = Objects.requireNonNull(offActions);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public Condition getCondition() {
        return condition;
    }

    /**
     * Returns a read-only view of the stored list, so callers can't change the actions through it.
     */
    public List<Action> getOnActions() {
        return Collections.unmodifiableList(onActions);
    }

    public List<Action> getOffActions() {
        return Collections.unmodifiableList(offActions);
    }

    public String getName() {
        return name;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order id, condition, on actions, off actions, name must match readExternal.
        out.writeInt(id);
        out.writeObject(condition);
        out.writeObject(onActions);
        out.writeObject(offActions);
        out.writeObject(name);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        condition = (Condition)in.readObject();
        onActions = (List<Action>)in.readObject();
        offActions = (List<Action>)in.readObject();
        name = (String)in.readObject();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Workflow workflow = (Workflow)o;

        // The name is left out of equality and hashing, so two workflows that differ only in name
        // are equal.
        if (id != workflow.id) return false;
        if (!condition.equals(workflow.condition)) return false;
        if (offActions != null ? !offActions.equals(workflow.offActions) : workflow.offActions != null)
            return false;
        return onActions != null ? onActions.equals(workflow.onActions) : workflow.onActions == null;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + condition.hashCode();
        result = 31 * result + (onActions != null ? onActions.hashCode() : 0);
        result = 31 * result + (offActions != null ? offActions.hashCode() : 0);
        return result;
    }
}
