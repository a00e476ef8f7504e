/*
 * Builds DefaultObject instances. createObject rejects a null name, resources or operations up
 * front. createIndexedObject passes its arguments through unchecked, so a null resources list
 * fails only inside the constructor's loop, and a null index list becomes an empty one.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.util.Objects;

import java.util.List;

final class ObjectFactory {

    static IP2MObject createObject(int id, String name, List<? extends IP2MResource> resources,
        IP2MObjectOperations operations) {

        Objects.requireNonNull(name);
        Objects.requireNonNull(resources);
        Objects.requireNonNull(operations);

        return new DefaultObject(id, name, resources, operations);
    }

    static IP2MObject createIndexedObject(int id, String name, List<? extends IP2MResource> resources,
        IP2MObjectOperations operations, List<IP2MDbIndex> dbIndexMap) {

        return new DefaultObject(id, name, resources, operations, dbIndexMap);
    }
}
