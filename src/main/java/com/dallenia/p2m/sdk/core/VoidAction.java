/*
 * A store action with no result, adapted to ReturningAction by ReturningActionAdapter.
 */
package com.dallenia.p2m.sdk.core;

interface VoidAction {
    void execute(ObserveStore store);
}
