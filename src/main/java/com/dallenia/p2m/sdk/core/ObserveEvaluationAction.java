/*
 * Store action that forwards the object id, the two output lists and the limit to
 * registry.takeNotificationsFromStore and returns its Boolean result.
 */
package com.dallenia.p2m.sdk.core;

import java.util.List;

class ObserveEvaluationAction implements ReturningAction {
    final List instances;
    final List resources;
    final int limit;
    final int objectId;
    final ObserveService registry;

    ObserveEvaluationAction(ObserveService registry, int objectId, List instances, List resources, int limit) {
        this.registry = registry;
        this.objectId = objectId;
        this.instances = instances;
        this.resources = resources;
        this.limit = limit;
    }

    /**
     * The untyped ReturningAction entry point delegates to evaluate, so callers through the
     * interface receive the same Boolean.
     */
    @Override
    public Object call(ObserveStore store) {
        return evaluate(store);
    }

    public Boolean evaluate(ObserveStore store) {
        return registry.takeNotificationsFromStore(store, objectId, instances, resources, limit);
    }
}
