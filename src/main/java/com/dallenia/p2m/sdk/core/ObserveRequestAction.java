/*
 * Plan action that asks the registry to update the stored observation for an object id and uri,
 * using the given attribute range and the plan's context.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MUri;

class ObserveRequestAction implements PlanVoidAction {
    final int objectId;
    final P2MUri uri;
    final AttributeRange attributes;
    final ObserveService registry;

    ObserveRequestAction(ObserveService registry, int objectId, P2MUri uri, AttributeRange attributes) {
        this.registry = registry;
        this.objectId = objectId;
        this.uri = uri;
        this.attributes = attributes;
    }

    @Override
    public void execute(ObserveContext context, ObserveStore store) {
        registry.updateObservationInStore(context, store, objectId, uri, attributes);
    }
}
