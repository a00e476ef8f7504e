/*
 * Plan action that adds an observation for a uri, object id and token to the store, through
 * registry.addObservationToStore with the plan's context.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MUri;

class ObserveUriAction implements PlanVoidAction {
    final P2MUri uri;
    final int objectId;
    final String token;
    final ObserveService registry;

    ObserveUriAction(ObserveService registry, P2MUri uri, int objectId, String token) {
        this.registry = registry;
        this.uri = uri;
        this.objectId = objectId;
        this.token = token;
    }

    @Override
    public void execute(ObserveContext context, ObserveStore store) {
        registry.addObservationToStore(context, store, uri, objectId, token);
    }
}
