/*
 * Holds an object's definition: its id, its name, its resources indexed by descriptor id, the
 * operations that serve its instances, and optional database indices. The resources are copied
 * into a fresh map at construction and handed out only as an unmodifiable view, and the index list
 * is wrapped read-only, so callers cannot change the definition through its getters. Equality and
 * hashing use only the id.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.def.IP2MResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DefaultObject implements IP2MObject {

    private final int id;

    private final String name;

    private final Map<Integer, ? extends IP2MResource> resources;

    private final IP2MObjectOperations operations;

    private final List<IP2MDbIndex> dbIndices;

    public DefaultObject(int id, String name, List<? extends IP2MResource> resources,
        IP2MObjectOperations operations) {

        // Passing null for the indices makes getDbIndices return an empty list.
        this(id, name, resources, operations, null);
    }

    public DefaultObject(int id, String name, List<? extends IP2MResource> resources,
        IP2MObjectOperations operations, List<IP2MDbIndex> dbIndices) {

        this.id = id;
        this.name = name;

        Map<Integer, IP2MResource> resourceMap = new HashMap<Integer, IP2MResource>();

        // Each resource is keyed by its descriptor id, so when two resources share an id only the
        // later one is kept.
        for (IP2MResource resource : resources) {
            resourceMap.put(resource.getDesc().getId(), resource);
        }

        this.resources = resourceMap;
        this.operations = operations;
        // Wrap the dbIndices in an unmodifiableList
        this.dbIndices = (dbIndices != null) ? Collections.unmodifiableList(dbIndices) : Collections.<IP2MDbIndex> emptyList();
    }

    @Override
    public boolean equals(Object o) {
        // Two objects are equal whenever their ids match, even if their names, resources or
        // operations differ; hashCode returns the id, which keeps the two consistent.
        boolean result = true;
        if (this != o) {
            if (!(o instanceof DefaultObject)) {
                result = false;
            } else {
                DefaultObject that = (DefaultObject) o;
                if (id != that.id) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public List<IP2MDbIndex> getDbIndices() {
        return dbIndices;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IP2MObjectOperations getOperations() {
        return operations;
    }

    @Override
    public Map<Integer, IP2MResource> getResources() {
        // A fresh read-only view over the internal map is made on every call, so no caller can
        // modify the map.
        return Collections.<Integer, IP2MResource> unmodifiableMap(resources);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "P2MObject{" + "id=" + id + ", name='" + name + '\'' + ", resources=" + resources + ", dbIndices="
                + dbIndices + '}';
    }
}
