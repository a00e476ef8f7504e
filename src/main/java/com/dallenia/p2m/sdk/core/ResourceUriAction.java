/*
 * Store action that asks the registry to remove the observable identified by a uri and resource id
 * from the given store.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MUri;

class ResourceUriAction implements VoidAction {
    final P2MUri uri;
    final int resourceId;
    final ObserveService registry;

    ResourceUriAction(ObserveService registry, P2MUri uri, int resourceId) {
        this.registry = registry;
        this.uri = uri;
        this.resourceId = resourceId;
    }

    @Override
    public void execute(ObserveStore store) {
        registry.removeObservableFromStore(store, uri, resourceId);
    }
}
