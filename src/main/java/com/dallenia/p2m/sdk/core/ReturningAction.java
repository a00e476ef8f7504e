/*
 * An action run against an ObserveStore that returns a typed result.
 */
package com.dallenia.p2m.sdk.core;

interface ReturningAction<Result> {
    Result call(ObserveStore store);
}
