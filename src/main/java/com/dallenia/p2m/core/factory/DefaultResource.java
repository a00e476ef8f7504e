/*
 * Pairs a resource descriptor with the operations that serve it. Identity comes from the
 * descriptor alone: equals and hashCode delegate to it, so two resources with equal descriptors
 * are equal even when their operations differ, and toString omits the operations.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;

final class DefaultResource implements IP2MResource {

    private final IP2MResourceDesc desc;

    private final IP2MResourceOperations operations;

    DefaultResource(IP2MResourceDesc desc, IP2MResourceOperations operations) {
        this.desc = desc;
        this.operations = operations;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof DefaultResource)) {
                result = false;
            } else {
                DefaultResource that = (DefaultResource) o;
                // The constructor does not check desc, so a null descriptor makes this call and
                // hashCode throw NullPointerException.
                if (!desc.equals(that.desc)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public IP2MResourceDesc getDesc() {
        return desc;
    }

    @Override
    public IP2MResourceOperations getOperations() {
        return operations;
    }

    @Override
    public int hashCode() {
        return desc.hashCode();
    }

    @Override
    public String toString() {
        return "P2MResource{" + "desc=" + desc + '}';
    }
}
