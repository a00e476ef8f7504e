/*
 * Single-method callback that signals a rule operation has completed.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

public interface RuleCallback {
    void onComplete();
}
