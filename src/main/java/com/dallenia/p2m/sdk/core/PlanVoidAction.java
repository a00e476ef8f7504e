/*
 * The result-less counterpart of PlanAction, adapted to it by PlanActionAdapter.
 */
package com.dallenia.p2m.sdk.core;

interface PlanVoidAction {
    void execute(ObserveContext context, ObserveStore store);
}
