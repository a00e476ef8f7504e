/*
 * Adapts a VoidAction to ReturningAction: call runs the wrapped action on the store and returns
 * null.
 */
package com.dallenia.p2m.sdk.core;

final class ReturningActionAdapter implements ReturningAction {
    private final VoidAction action;

    public ReturningActionAdapter(VoidAction action) {
        this.action = action;
    }

    public Void executeVoid(ObserveStore store) {
        action.execute(store);
        return null;
    }

    @Override
    public Object call(ObserveStore store) {
        return executeVoid(store);
    }
}
