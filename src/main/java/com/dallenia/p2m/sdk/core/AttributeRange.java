package com.dallenia.p2m.sdk.core;

/**
 * The write-attributes of an observation: pmin, pmax, gt, lt and step; each may be null (unset).
 * ObserveService reads the same five values under its own names: version = minPeriod,
 * sequence = maxPeriod, upperLimit = greaterThan, stepValue = lessThan, periodValue = step.
 */
final class AttributeRange {

    static final AttributeRange DEFAULT = new AttributeRange(null, null, null, null, null);

    final Integer minPeriod;
    final Integer maxPeriod;
    final Double greaterThan;
    final Double lessThan;
    final Double step;

    final Integer version;
    final Integer sequence;
    final Double upperLimit;
    final Double stepValue;
    final Double periodValue;

    AttributeRange(Integer pmin, Integer pmax, Double gt, Double lt, Double step) {
        this.minPeriod = this.version = pmin;
        this.maxPeriod = this.sequence = pmax;
        this.greaterThan = this.upperLimit = gt;
        this.lessThan = this.stepValue = lt;
        this.step = this.periodValue = step;
    }
}
