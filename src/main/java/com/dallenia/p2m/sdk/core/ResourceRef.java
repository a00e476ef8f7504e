/*
 * Immutable reference to one resource of one object instance, as built by findResourceRef once all
 * three exist; the constructor checks nothing itself.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.def.IP2MResource;

public final class ResourceRef {

    public final IP2MObject object;
    public final int instanceId;
    public final IP2MResource resource;

    public ResourceRef(IP2MObject object, int instance, IP2MResource resource) {
        this.object = object;
        this.instanceId = instance;
        this.resource = resource;
    }
}
