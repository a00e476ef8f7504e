/*
 * Visitor whose three overloads each return CONTINUE without reading or changing the store or the
 * observation. A subclass can override just the overloads it needs and inherit CONTINUE for the
 * rest.
 */
package com.dallenia.p2m.sdk.core;

// dummy implementation, all visit methods do nothing
public class NoOpObservationVisitor implements ObservationVisitor {
    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store,
                                                  ObservationBase observation) {
        return P2MObserveRegistry.VisitorResult.CONTINUE;
    }
    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, IntegerObservation observation) {
        return P2MObserveRegistry.VisitorResult.CONTINUE;
    }
    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, DoubleObservation observation) {
        return P2MObserveRegistry.VisitorResult.CONTINUE;
    }
}
