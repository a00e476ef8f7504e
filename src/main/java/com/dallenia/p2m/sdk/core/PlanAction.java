/*
 * An action run against an observe context and store that returns a typed result.
 */
package com.dallenia.p2m.sdk.core;

interface PlanAction<Result> {
    Result call(ObserveContext context, ObserveStore store);
}
