/*
 * Describes one step a workflow runs: a target URI plus an optional value. Instances are written
 * and read through Externalizable, and equality and hashing cover both fields, with a null value
 * allowed.
 */
package com.dallenia.p2m.plugin.controller_rule.engine;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.util.Objects;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Action implements Externalizable {

    private static final long serialVersionUID = 1L;
    private P2MUri uri;
    private P2MValue value;

    public Action() {
        // Required for Externalizable
    }

    /**
     * Creates an action targeting the given URI.
     *
     * @param uri the action URI
     */
    public Action(P2MUri uri) {
        // The URI is required here; the value stays null until setValue is called.
        this.uri = Objects.requireNonNull(uri);
    }

    public P2MUri getUri() {
        return uri;
    }

    public P2MValue getValue() {
        return value;
    }

    public void setValue(P2MValue value) {
        this.value = value;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes uri then value; readExternal reads them back in that same order, so changing one
        // side alone breaks restoring.
        out.writeObject(uri);
        out.writeObject(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        uri = (P2MUri) in.readObject();
        value = (P2MValue) in.readObject();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Action action = (Action) o;

        if (!uri.equals(action.uri)) return false;
        // Two actions with null values are equal if their URIs match; a null and a non-null value
        // never are.
        return value != null ? value.equals(action.value) : action.value == null;
    }

    @Override
    public int hashCode() {
        int result = uri.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
