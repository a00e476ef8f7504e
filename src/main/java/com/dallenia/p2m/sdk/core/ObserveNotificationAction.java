/*
 * Plan action that calls registry.notifyDataChanged with the plan's context and store, plus the
 * object id, resource id and two optional values fixed at construction.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.sdk.optional.Option;

class ObserveNotificationAction implements PlanVoidAction {
    final int objectId;
    final int resourceId;
    /**
     * Both filter and newValue are Option values, so either may be None instead of holding a
     * value.
     */
    final Option filter;
    final Option newValue;
    final ObserveService registry;

    ObserveNotificationAction(ObserveService registry, int objectId, int resourceId, Option filter, Option newValue) {
        this.registry = registry;
        this.objectId = objectId;
        this.resourceId = resourceId;
        this.filter = filter;
        this.newValue = newValue;
    }

    @Override
    public void execute(ObserveContext context, ObserveStore store) {
        registry.notifyDataChanged(context, store, objectId, resourceId, filter, newValue);
    }
}
