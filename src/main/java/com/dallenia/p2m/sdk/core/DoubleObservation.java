/*
 * Observation that adds object, instance and resource ids plus nullable limit, period and step
 * values.
 */
package com.dallenia.p2m.sdk.core;

public final class DoubleObservation extends ObservationBase {

    public int objectId;
    public int instanceId;
    public int resourceId;

    public Double lowerLimit;
    public Double upperLimit;
    public Double periodValue;
    public Double stepValue;
}
