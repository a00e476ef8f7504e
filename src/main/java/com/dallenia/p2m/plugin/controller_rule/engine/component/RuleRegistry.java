package com.dallenia.p2m.plugin.controller_rule.engine.component;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.rule_api.RuleState;

import java.util.Map;

/**
 * Responsible for enabling and disabling rules, counting how often each rule is in use.
 *
 */
public interface RuleRegistry {
    /**
     * Enable a rule, or count one more use if it is already enabled.
     * @param uri of the rule which is needed to enable.
     */
    void enable(P2MUri uri);

    /**
     * Release one use of a rule, disabling it when the last use is released.
     * @param uri of the rule which is needed to disable.
     */
    void disable(P2MUri uri);

    /**
     * Clear the counters of all the rules
     */
    void clear();

    /**
     * Returns the rule state from PluginAPI
     * @param uri uri of the rule which is needed to get state
     * @return state of the rule
     */
    RuleState getRuleState(P2MUri uri);

    /**
     * Obtain an unmodifiable view of the rule counters, with rule URIs as keys and counters as values
     *
     * @return a view of the rule counters
     */
    Map<P2MUri, Integer> getCounts();

    /**
     * Replace the current rules counter with a new one
     *
     * @param counts the new rules counter
     */
    void setCounts(Map<P2MUri, Integer> counts);
}
