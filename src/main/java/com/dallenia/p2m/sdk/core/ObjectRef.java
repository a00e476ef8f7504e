/*
 * Immutable wrapper around one object, returned by the manager's object lookup.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.IP2MObject;

public final class ObjectRef {

    public final IP2MObject object;

    public ObjectRef(IP2MObject object) {
        this.object = object;
    }
}
