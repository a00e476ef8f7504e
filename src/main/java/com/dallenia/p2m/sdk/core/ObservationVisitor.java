/*
 * Visitor with one overload per observation type, each returning a VisitorResult. Which overload
 * runs is fixed at compile time by the argument's static type.
 */
package com.dallenia.p2m.sdk.core;

public interface ObservationVisitor {

    P2MObserveRegistry.VisitorResult visit(ObserveStore store,
                                           ObservationBase value);

    P2MObserveRegistry.VisitorResult visit(ObserveStore store,
                                           IntegerObservation value);

    P2MObserveRegistry.VisitorResult visit(ObserveStore store,
                                           DoubleObservation value);
}
