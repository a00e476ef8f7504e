/*
 * Four condition states with fixed ranks from FAILURE 0 to SUCCESS 3; COMPARATOR orders them by
 * rank, and getValue exposes the same number.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.condition;

import java.util.Comparator;

public enum ConditionStatus {
    FAILURE(0), INACTIVE(1), ACTIVE(2), SUCCESS(3);

    public static Comparator<ConditionStatus> COMPARATOR = new StatusComparator();
    final int value;

    ConditionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
