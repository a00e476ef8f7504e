/*
 * Callbacks fired when a single rule or a whole instance is enabled or disabled.
 */
package com.dallenia.p2m.plugin.rule_app.beans;

public interface AppRuleListener {
    void onRuleEnabled( AppRule rule );

    void onRuleDisabled( AppRule rule );

    void onInstanceEnabled( int instance );

    void onInstanceDisabled( int instance );
}
