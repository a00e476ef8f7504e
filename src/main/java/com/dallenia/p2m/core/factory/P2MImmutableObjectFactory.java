package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.plugin.framework.IP2MApi;

import java.util.List;

/**
 * Factory class that creates {@link IP2MObject} containing read-only data. <br>
 */
public final class P2MImmutableObjectFactory {
    /**
     * The resulting value is "P2M_P2MImmutableObjectFactory".
     */
    private static final String TAG = P2MFactoryMarker.TAG + "_" + "P2MImmutableObjectFactory";

    /**
     * Creating a data model object, that uses user defined callback for providing instances constructed from initial
     * data source
     *
     * @param objectId      unique (within one app) object id
     * @param objectName    string naming the object
     * @param resources     list of resources that this object contains
     * @param dataCallbacks {@link IP2MImmutableObjectOperations} implementation
     * @return IP2MObject containing data grouped in instances
     */
    public static IP2MObject createObject(final int objectId,
                                          final String objectName,
                                          final List<? extends IP2MResource> resources,
                                          IP2MImmutableObjectOperations dataCallbacks) {
        // Every overload here passes the callbacks through ImmutableObjectGuard, never straight to
        // ObjectFactory.
        return ObjectFactory.createObject(objectId,
                objectName,
                resources,
                new ImmutableObjectGuard(dataCallbacks));
    }

    /**
     * Creating data model object containing immutable data, that uses user defined callback for providing instances
     * constructed from initial data source, with a list of defined {@link IP2MDbIndex}
     *
     * @param objectId      unique (within one app) object id
     * @param objectName    string naming the object
     * @param resources     list of resources that this object contains
     * @param dataCallbacks instance of {@link IP2MImmutableObjectOperations}
     * @param indices       list of {@link IP2MDbIndex} indices
     * @return IP2MObject
     */
    public static IP2MObject createObject(final int objectId,
                                          final String objectName,
                                          final List<? extends IP2MResource> resources,
                                          IP2MImmutableObjectOperations dataCallbacks,
                                          final List<IP2MDbIndex> indices) {
        // Same as the plain form, but built via createIndexedObject with the given indices.
        return ObjectFactory.createIndexedObject(objectId,
                objectName,
                resources,
                new ImmutableObjectGuard(dataCallbacks),
                indices);
    }

    /**
     * Creating a data model object, that uses default callback for providing instances constructed from initial data
     * source
     *
     * @param objectId   unique (within one app) object id
     * @param objectName string naming the object
     * @param resources  list of resources that this object contains
     * @param api        instance of {@link IP2MApi} that this object can use in order to query database for instances
     * @return IP2MObject containing data grouped in instances
     */
    public static IP2MObject createStoredObject(final int objectId,
                                                final String objectName,
                                                final List<? extends IP2MResource> resources,
                                                IP2MApi api) {
        // ApiImmutableObjectOperations is given the same resource list as the object, so both see
        // one set of resources.
        return ObjectFactory.createObject(objectId,
                objectName,
                resources,
                new ImmutableObjectGuard(new ApiImmutableObjectOperations(api, resources)));
    }

    /**
     * Creating data model object containing immutable data, that uses default callback for providing instances
     * constructed from initial data source, with a list of defined {@link IP2MDbIndex}
     *
     * @param objectId   unique (within one app) object id
     * @param objectName string naming the object
     * @param resources  list of resources that this object contains
     * @param api        instance of {@link IP2MApi} that this object can use in order to query database for instances
     * @param indices    list of {@link IP2MDbIndex} indices
     * @return IP2MObject
     */
    public static IP2MObject createStoredObject(final int objectId,
                                                final String objectName,
                                                final List<? extends IP2MResource> resources,
                                                IP2MApi api,
                                                final List<IP2MDbIndex> indices) {
        // Stored and indexed: the same api-backed callbacks as above, plus the given indices.
        return ObjectFactory.createIndexedObject(objectId,
                objectName,
                resources,
                new ImmutableObjectGuard(new ApiImmutableObjectOperations(api, resources)),
                indices);
    }

}
