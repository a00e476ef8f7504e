/*
 * Fans out rule state changes to every registered observer, tagging each notification with the
 * rule id that the concrete subclass returns.
 */
package com.dallenia.p2m.plugin.rule_api;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractRulePluginAPI implements IRulePluginAPI {
    /**
     * Because this is a set, registering the same observer twice still gives one notification per
     * change.
     */
    private Set<IRuleObserver> observers = new HashSet<>();

    @Override
    public final void registerObserver(IRuleObserver observer) {
        observers.add(observer);
    }

    public final void ruleStateChanged(int instanceId, RuleState state) {
        int ruleId = getRuleId();
        for (IRuleObserver observer : observers)
            observer.ruleStateChanged(ruleId, instanceId, state);
    }
}
