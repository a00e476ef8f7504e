/*
 * Store action that calls registry.removeServerFromStore with the given store and the instance id
 * fixed at construction.
 */
package com.dallenia.p2m.sdk.core;

class InstanceNotificationAction implements VoidAction {
    final int instanceId;
    final ObserveService registry;

    InstanceNotificationAction(ObserveService registry, int instanceId) {
        this.registry = registry;
        this.instanceId = instanceId;
    }

    @Override
    public void execute(ObserveStore store) {
        registry.removeServerFromStore(store, instanceId);
    }
}
