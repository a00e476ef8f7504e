/*
 * Static helpers for observation attribute ranges: emptiness and completeness tests, a
 * field-by-field merge, and resolve. Resolve builds the effective range for a URI by walking from
 * the most specific stored level out to the object level. Each wider level is merged under what
 * has already been found, and the walk stops as soon as all five fields are set. If nothing is
 * stored at any level, the shared default range is returned.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MUri;

public class ObserveFilterUtil {

    private ObserveFilterUtil() {

    }

    /**
     * True for null, or when all five fields are null. Because && binds tighter than ||, a null
     * range never reaches the field reads.
     */
    public static boolean isEmpty(AttributeRange range) {
        return range == null
               || range.minPeriod == null
               && range.maxPeriod == null
               && range.greaterThan == null
               && range.lessThan == null
               && range.step == null;
    }

    /**
     * True only when the range exists and all five fields are set; resolve uses it to stop looking
     * further out.
     */
    public static boolean isComplete(AttributeRange range) {
        return range != null
               && range.minPeriod != null
               && range.maxPeriod != null
               && range.greaterThan != null
               && range.lessThan != null
               && range.step != null;
    }

    // Values from r2 take precedence; missing ones fall back to the values from r1.
    // If either range is null, the other one is returned as is.
    public static AttributeRange merge(AttributeRange r1, AttributeRange r2) {
        if (r1 != null) {
            if (r2 != null) {
                return new AttributeRange(pickValue(r1.minPeriod, r2.minPeriod),
                                          pickValue(r1.maxPeriod, r2.maxPeriod),
                                          pickValue(r1.greaterThan, r2.greaterThan),
                                          pickValue(r1.lessThan, r2.lessThan),
                                          pickValue(r1.step, r2.step));
            } else {
                return r1;
            }
        }
        return r2;
    }

    /**
     * For /3/0/5 the lookup order is /3/0/5, then /3//5 (instance -1), then /3/0, then /3.
     * Example: a step stored at the resource URI and a minPeriod stored at /3 give a range with
     * both fields, and the more specific level wins where both set a field.
     */
    public static AttributeRange resolve(ObserveStore store, int serverSSID, P2MUri uri) {
        if (uri == null) {
            return AttributeRange.DEFAULT;
        }

        AttributeRange result;
        result = store.getObservationParams(serverSSID, uri);
        if (isComplete(result)) {
            return result;
        }

        // An object-only URI skips every fallback and returns its own stored range or the default.
        if (uri.isInstanceSet()) {
            if (uri.isResourceSet()) {
                AttributeRange resourceRange = store.getObservationParams(serverSSID,
                        new P2MUri(uri.getObjectId(), -1, uri.getResourceId()));
                result = merge(resourceRange, result);
                if (isComplete(result)) {
                    return result;
                }
            }

            AttributeRange instanceRange =
                    store.getObservationParams(serverSSID,
                                               new P2MUri(uri.getObjectId(), uri.getInstanceId()));
            result = merge(instanceRange, result);
            if (isComplete(result)) {
                return result;
            }
        }

        if (uri.isInstanceSet() || uri.isResourceSet()) {
            AttributeRange objectRange =
                    store.getObservationParams(serverSSID, new P2MUri(uri.getObjectId()));
            result = merge(objectRange, result);
            if (isComplete(result)) {
                return result;
            }
        }

        // fall back to the default range only when nothing was found
        return result != null ? result : AttributeRange.DEFAULT;
    }

    /**
     * Null in the preferred second argument means the first value is kept, so a null never
     * overrides a set field.
     */
    private static <T> T pickValue(T val1, T val2) {
        return val2 == null ? val1 : val2;
    }

}
