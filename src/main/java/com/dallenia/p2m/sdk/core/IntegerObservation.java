/*
 * Observation that carries a nullable integer value and an index starting at 0.
 */
package com.dallenia.p2m.sdk.core;

public final class IntegerObservation extends ObservationBase {

    public Integer value;
    public int index = 0;
}
