/*
 * Immutable pairing of an object with one instance id; the constructor itself checks neither
 * value.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.IP2MObject;

public final class ObjectInstanceRef {

    public final IP2MObject object;
    public final int instanceId;

    public ObjectInstanceRef(IP2MObject object, int instance) {
        this.object = object;
        this.instanceId = instance;
    }
}
