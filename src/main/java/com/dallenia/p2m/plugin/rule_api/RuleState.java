package com.dallenia.p2m.plugin.rule_api;

/**
 * State of a rule instance, as rule plugins report it to their observers.
 */
public enum RuleState {
    RULE_ACTIVATED,
    RULE_DEACTIVATED,
    RULE_DISABLED
}
