/*
 * Keeps a use count per rule URI and calls the rule plugin only at the edges: enable on the first
 * use, disable when the last use goes. The plugin is chosen by the URI's object id and is passed
 * the URI's instance id. The counts live in one map, which getCounts exposes as a read-only live
 * view and setCounts replaces.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.component.impl;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.component.RuleRegistry;
import com.dallenia.p2m.plugin.framework.IPluginLog;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.util.Objects;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RuleRegistryImpl implements RuleRegistry {

    private static final String TAG = "RuleController";

    /**
     * Keyed by each plugin's rule id; if two plugins share an id, only the later one is kept.
     */
    private final Map<Integer, IRulePluginAPI> rulesById;
    /**
     * decrement removes a key when its count reaches zero, so after enable and disable alone a
     * missing key means the rule has no use.
     */
    private Map<P2MUri, Integer> ruleCounts;
    private final IPluginLog log;

    public RuleRegistryImpl(Collection<IRulePluginAPI> rules, IPluginLog log) {
        this.ruleCounts = new HashMap<>();
        this.rulesById = new HashMap<>();
        for (IRulePluginAPI rule : rules) {
            rulesById.put(rule.getRuleId(), rule);
        }
        this.log = log;
    }

    @Override
    public void enable(P2MUri ruleUri) {
        // The plugin is called before counting, so if enableRule throws, the count is not raised.
        if (!ruleCounts.containsKey(ruleUri)) {
            IRulePluginAPI rule = getRule(ruleUri);
            rule.enableRule(ruleUri.getInstanceId());
            log.d(TAG, "Enabled rule " + ruleUri);
        }
        increment(ruleUri);
    }

    @Override
    public void disable(P2MUri ruleUri) {
        // After two enables the count is 2, so the first disable only lowers it to 1, and the
        // second calls disableRule and removes the key.
        if (shouldDisable(ruleUri)) {
            IRulePluginAPI rule = getRule(ruleUri);
            rule.disableRule(ruleUri.getInstanceId());
            log.d(TAG, "Disabled rule " + ruleUri);
        }
        decrement(ruleUri);
    }

    @Override
    public RuleState getRuleState(P2MUri ruleUri) {
        IRulePluginAPI rule = getRule(ruleUri);
        return rule.getRuleState(ruleUri.getInstanceId());
    }

    @Override
    public void clear() {
        // Only the counts are dropped; no plugin is told to disable its rule.
        ruleCounts.clear();
    }

    @Override
    public Map<P2MUri, Integer> getCounts() {
        return Collections.unmodifiableMap(ruleCounts);
    }

    @Override
    public void setCounts(Map<P2MUri, Integer> counts) {
        Objects.requireNonNull(counts);
        if (ruleCounts != counts) {
            // The copy is taken before clearing because counts may be the view from getCounts,
            // which wraps ruleCounts itself and would be emptied by clear.
            Map<P2MUri, Integer> copy = new HashMap<>(counts);
            clear();
            this.ruleCounts.putAll(copy);
        }
    }

    private IRulePluginAPI getRule(P2MUri ruleUri) {
        Objects.requireNonNull(ruleUri);
        IRulePluginAPI rule = rulesById.get(ruleUri.getObjectId());
        if (rule == null) {
            throw new IllegalArgumentException("Not found rule for uri: " + ruleUri);
        }
        return rule;
    }

    private void increment(P2MUri ruleUri) {
        final int newCount;
        if(ruleCounts.containsKey(ruleUri)) {
            final int currentCount = ruleCounts.get(ruleUri);
            newCount = currentCount + 1;
        } else {
            newCount = 1;
        }
        ruleCounts.put(ruleUri, newCount);
    }

    private void decrement(P2MUri ruleUri) {
        if(ruleCounts.containsKey(ruleUri)) {
            final int currentCount = ruleCounts.get(ruleUri);
            final int newCount = currentCount - 1;
            if (newCount == 0) {
                ruleCounts.remove(ruleUri);
            } else {
                ruleCounts.put(ruleUri, newCount);
            }
        }
    }

    private boolean shouldDisable(P2MUri ruleUri) {
        if(ruleCounts.containsKey(ruleUri)) {
            return ruleCounts.get(ruleUri) == 1;
        }
        // With no count recorded the rule is still disabled at the plugin, and decrement then
        // leaves the map unchanged.
        return true;
    }
}
