/*
 * Wraps a PlanVoidAction as a PlanAction whose call runs the wrapped action and returns null, so
 * result-less plan actions can be run through the same PlanAction path.
 */
package com.dallenia.p2m.sdk.core;

final class PlanActionAdapter implements PlanAction {
    private final PlanVoidAction action;

    public PlanActionAdapter(PlanVoidAction action) {
        this.action = action;
    }

    public Void executeVoid(ObserveContext context, ObserveStore store) {
        action.execute(context, store);
        return null;
    }

    @Override
    public Object call(ObserveContext context, ObserveStore store) {
        return executeVoid(context, store);
    }
}
