package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.plugin.framework.IP2MApi;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class P2MMutableObjectFactory {

    /**
     * Package-private so StorageMultiInstanceOperationsMutable can log under this tag.
     */
    static final String TAG = "P2MMutableObjectFactory";
    private static final String SEPARATOR = ",";

    /**
     * The assert runs only when assertions are enabled. Callers must make sure querying is
     * supported.
     */
    static Set<Integer> queryInstanceIds(int objectId, IP2MApi api) {
        assert api.isQueryingSupported();
        // query all IDs
        return api.doQuery(objectId, Collections.EMPTY_SET, null).keySet();
    }

    /**
     * @param objectId   unique (within one app) object id
     * @param objectName string naming the object
     * @param resources  list of resources that this object contains
     * @param api        {@link IP2MApi} object
     * @param dataCallbacks {@link IP2MMutableObjectOperations}
     * @return IP2MObject
     */
    public static IP2MObject createObject(final int objectId,
                                          final String objectName,
                                          final List<? extends IP2MResource> resources,
                                          IP2MApi api,
                                          IP2MMutableObjectOperations dataCallbacks) {
        // The handler gets the same objectId as the object, and the two must stay in step.
        return ObjectFactory.createObject(objectId,
                objectName,
                resources,
                new MutableObjectHandler(api, objectId, dataCallbacks));
    }

    /**
     * @param objectId   unique (within one app) object id
     * @param objectName string naming the object
     * @param resources  list of resources that this object contains
     * @param api        {@link IP2MApi} object
     * @param dataCallbacks {@link IP2MMutableObjectOperations}
     * @param indices list of database indices
     * @return IP2MObject containing data grouped in instances
     */
    public static IP2MObject createObject(final int objectId,
                                          final String objectName,
                                          final List<? extends IP2MResource> resources,
                                          IP2MApi api,
                                          IP2MMutableObjectOperations dataCallbacks,
                                          final List<IP2MDbIndex> indices) {
        // Same as the plain form, but built via createIndexedObject with the given indices.
        return ObjectFactory.createIndexedObject(objectId,
                objectName,
                resources,
                new MutableObjectHandler(api, objectId, dataCallbacks),
                indices);
    }

    /**
     * @param objectId   unique (within one app) object id
     * @param objectName string naming the object
     * @param resources  list of resources that this object contains
     * @param api        instance of {@link IP2MApi} object
     * @return IP2MObject containing data grouped in instances
     */
    public static IP2MObject createStoredObject(final int objectId,
                                                final String objectName,
                                                final List<? extends IP2MResource> resources,
                                                IP2MApi api) {
        // One api backs both the handler and the default storage operations.
        return ObjectFactory.createObject(objectId,
                objectName,
                resources,
                new MutableObjectHandler(api, objectId, new StorageMultiInstanceOperationsMutable(api)));
    }

    /**
     * Creating a data model object, that uses default callback for providing instances constructed from initial data
     * source
     *
     * @param objectId   unique (within one app) object id
     * @param objectName string naming the object
     * @param resources  list of resources that this object contains
     * @param api      instance of {@link IP2MApi} object
     * @param indices list of database indices
     * @return IP2MObject containing data grouped in instances
     */
    public static IP2MObject createStoredObject(final int objectId,
                                                final String objectName,
                                                final List<? extends IP2MResource> resources,
                                                IP2MApi api,
                                                final List<IP2MDbIndex> indices) {
        // Stored and indexed: storage-backed operations plus the given indices.
        return ObjectFactory.createIndexedObject(objectId,
                objectName,
                resources,
                new MutableObjectHandler(api, objectId, new StorageMultiInstanceOperationsMutable(api)),
                indices);
    }

}
