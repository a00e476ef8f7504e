/*
 * Contract for a rule plugin: report its rule id, query and toggle the state of each instance, and
 * accept observers.
 */
package com.dallenia.p2m.plugin.rule_api;

public interface IRulePluginAPI {

    int getRuleId();

    RuleState getRuleState(int ruleInstanceId);

    void enableRule(int ruleInstanceId);

    void disableRule(int ruleInstanceId);

    void registerObserver(IRuleObserver observer);
}
