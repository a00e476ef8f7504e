/*
 * Callback through which a rule plugin reports state changes of one rule instance.
 */
package com.dallenia.p2m.plugin.rule_api;

public interface IRuleObserver {
    void ruleStateChanged(int ruleId, int ruleInstanceId, RuleState state);
}
