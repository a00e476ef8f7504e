/*
 * Store action that asks the registry to remove an observable matched by resource id and token,
 * passing an optional value with the store.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.sdk.optional.Option;

class ResourceValueAction implements VoidAction {
    final int resourceId;
    final String token;
    final Option value;
    final ObserveService registry;

    ResourceValueAction(ObserveService registry, int resourceId, String token, Option value) {
        this.registry = registry;
        this.resourceId = resourceId;
        this.token = token;
        this.value = value;
    }

    @Override
    public void execute(ObserveStore store) {
        registry.removeObservableByToken(store, resourceId, token, value);
    }
}
