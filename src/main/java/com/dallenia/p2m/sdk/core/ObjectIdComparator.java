/*
 * Orders objects by ascending id, so the manager's TreeSet stays sorted and treats two objects
 * with equal ids as one element.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.IP2MObject;

import java.util.Comparator;

class ObjectIdComparator implements Comparator {

    final P2MObjectManager manager;

    ObjectIdComparator(P2MObjectManager manager) {
        this.manager = manager;
    }

    /**
     * Raw comparator, so any argument that is not an IP2MObject fails the cast with
     * ClassCastException.
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareIds((IP2MObject) lhs, (IP2MObject) rhs);
    }

    public int compareIds(IP2MObject lhs, IP2MObject rhs) {
        int lhsId = lhs.getId();
        int rhsId = rhs.getId();
        // Compares explicitly rather than subtracting, because subtraction overflows for far-apart
        // ids near the int limits.
        return lhsId < rhsId ? -1 : lhsId == rhsId ? 0 : 1;
    }
}
