/*
 * Orders statuses by subtracting ranks, so comparing FAILURE with SUCCESS gives 0 - 3 = -3,
 * meaning the first ranks lower.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import java.util.Comparator;

final class StatusComparator implements Comparator {
    @Override
    public int compare(Object arg1, Object arg2) {
        return compareStatus((ConditionStatus) arg1, (ConditionStatus) arg2);
    }

    public int compareStatus(ConditionStatus status1, ConditionStatus status2) {
        return status1.value - status2.value;
    }
}
