/*
 * Pairs a fixed AppRule with a mutable timestamp. The timestamp starts at 0 until setTimestamp is
 * called.
 */
package com.dallenia.p2m.plugin.rule_app.beans;

public final class AppRuleRecord {
    private final AppRule rule;
    private long timestamp;

    public AppRuleRecord(final AppRule rule) {
        this.rule = rule;
        this.timestamp = 0;
    }

    public AppRule getRule() {
        return rule;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
}
