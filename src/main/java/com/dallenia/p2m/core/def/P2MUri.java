/*
 * Holds an immutable resource path made of an object id, an optional instance id and an optional
 * resource id, written as "/object/instance/resource". The public constructors fix which parts are
 * set, the private one stores all five fields, and fromString builds the same state from text. The
 * set flags decide which ids take part in equals, hashCode and toString, so an unset id never
 * affects comparison or printing.
 */
package com.dallenia.p2m.core.def;

import com.dallenia.p2m.util.Objects;

import java.io.Serializable;

/**
 * Immutable object representing resource path
 */
public final class P2MUri implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int objectId;
    /**
     * Valid if isInstanceSet() returns true
     */
    private final int instanceId;
    /**
     * Valid if isResourceSet() returns true
     */
    private final int resourceId;

    /**
     * A resource id is only ever set together with an instance id. The public constructors and
     * fromString both keep that pairing.
     */
    private final boolean instanceSet;

    private final boolean resourceSet;

    /**
     * Unset instance and resource ids are stored as 0, and only the flags mark them as absent.
     */
    public P2MUri(int objectId) {
        this(objectId, 0, 0, false, false);
    }

    public P2MUri(int objectId, int instanceId) {
        this(objectId, instanceId, 0, true, false);
    }

    public P2MUri(int objectId, int instanceId, int resourceId) {
        this(objectId, instanceId, resourceId, true, true);
    }

    private P2MUri(int objectId, int instanceId, int resourceId, boolean instanceSet, boolean resourceSet) {
        this.objectId = objectId;
        this.instanceId = instanceId;
        this.resourceId = resourceId;
        this.instanceSet = instanceSet;
        this.resourceSet = resourceSet;
    }

    /**
     * Create P2MUri object from string
     *
     * @param str string representing resource path, e.g. "/3/0/1" where: objectId=3, instanceId=0, resourceId=1
     * @return P2MUri object
     */
    public static P2MUri fromString(String str) {
        final String sep = "/";

        if (Objects.requireNonNull(str).isEmpty()) {
            throw new IllegalArgumentException("Invalid uri str=" + str);
        }

        // String.split keeps the empty string before a leading slash and drops trailing empty
        // strings. So "/3/0/1" gives four segments with the ids at indexes 1 to 3, and "/3/"
        // parses the same as "/3".
        String[] segments = str.split(sep);

        // Two segments means the object only, three adds the instance and four adds the resource.
        // "/" alone or "/1/2/3/4" is rejected here, and a non-numeric segment makes
        // Integer.parseInt throw NumberFormatException below.
        if (segments.length < 2 || segments.length > 4) {
            throw new IllegalArgumentException("Invalid uri str=" + str + ", with length " + segments.length);
        }

        // objectId, instanceId, resourceId are 1, 2, 3 in "/1/2/3"
        int objectId = Integer.parseInt(segments[1]);
        int instanceId = 0;
        int resourceId = 0;
        boolean instanceSet;
        boolean resourceSet;

        if (segments.length > 2) {
            instanceId = Integer.parseInt(segments[2]);
            instanceSet = true;
            if (segments.length > 3) {
                resourceId = Integer.parseInt(segments[3]);
                resourceSet = true;
            } else {
                resourceSet = false;
            }
        } else {
            instanceSet = false;
            resourceSet = false;
        }

        return new P2MUri(objectId, instanceId, resourceId, instanceSet, resourceSet);
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getResourceId() {
        return resourceId;
    }

    /**
     * Is instanceId valid?
     *
     * @return true if instanceId is valid
     */
    public boolean isInstanceSet() {
        return instanceSet;
    }

    /**
     * Is resourceId valid?
     *
     * @return true if resourceId is valid
     */
    public boolean isResourceSet() {
        return resourceSet;
    }

    /**
     * Equality operator.
     * Ids are compared only where they are set.
     *
     * @param obj 'other' P2MUri object
     * @return true if {@code obj} equals {@code this}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof P2MUri) {
            final P2MUri other = (P2MUri) obj;
            // Both sides must agree on which ids are set before the ids themselves are compared,
            // so /3/0 never equals /3/0/1.
            boolean result = (objectId == other.objectId) && (instanceSet == other.instanceSet);

            if (result && instanceSet) {
                result &= (this.instanceId == other.instanceId);
            }

            result &= (resourceSet == other.resourceSet);

            if (result && resourceSet) {
                result &= (resourceId == other.resourceId);
            }

            return result;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Mixes in the flags and only the set ids, using multiplier 41, which keeps it consistent
        // with equals ignoring unset ids. For example, /3 gives 44 after the object id, then four
        // more multiplications by 41 reach 124333484.
        int result = 1;
        result = result * 41 + objectId;
        result = result * 41 + (instanceSet ? 1 : 0);
        result = result * 41 + (instanceSet ? instanceId : 0);
        result = result * 41 + (resourceSet ? 1 : 0);
        result = result * 41 + (resourceSet ? resourceId : 0);

        return result;
    }

    @Override
    public String toString() {
        // The resource id is printed only after a set instance id, giving "/3", "/3/0" or
        // "/3/0/1".
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        sb.append(objectId);
        if (isInstanceSet()) {
            sb.append("/");
            sb.append(instanceId);
            if (isResourceSet()) {
                sb.append("/");
                sb.append(resourceId);
            }
        } else {
            if (isResourceSet()) {
                sb.append("/");
                sb.append("/");
                sb.append(resourceId);
            }
        }
        return sb.toString();
    }
}
