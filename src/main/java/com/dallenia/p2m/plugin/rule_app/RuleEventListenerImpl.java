/*
 * Reacts to rule engine events. Instance toggles update the stored status. Rule activation and
 * deactivation notify observers, track the single last active rule, run an optional command URI
 * and append a usage-access event.
 */
package com.dallenia.p2m.plugin.rule_app;

import android.os.Build;
import android.text.TextUtils;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.plugin.rule_app.event.AppEvent;
import com.dallenia.p2m.plugin.rule_app.usage.UsageHelper;
import com.dallenia.p2m.plugin.rule_app.beans.AppRule;
import com.dallenia.p2m.plugin.rule_app.beans.AppRuleListener;

import java.util.Date;

class RuleEventListenerImpl implements AppRuleListener {
    final RuleAppPlugin plugin;
    /**
     * SDK level captured once at construction and compared against Lollipop before each
     * usage-access check.
     */
    final int sdkVersion;

    RuleEventListenerImpl(RuleAppPlugin plugin) {
        this.plugin = plugin;
        sdkVersion = Build.VERSION.SDK_INT;
    }

    @Override
    public void onInstanceEnabled(int instanceId) {
        plugin.setRuleStatus(instanceId, RuleAppPlugin.Status.ENABLED);
    }

    @Override
    public void onInstanceDisabled(int instanceId) {
        plugin.setRuleStatus(instanceId, RuleAppPlugin.Status.DISABLED);
    }

    @Override
    public void onRuleEnabled(AppRule rule) {
        // Skips the event when this instance is already the last active rule, so observers, the
        // command and the event fire once per activation.
        if (rule.getInstanceId() != plugin.readLastActiveRule()) {
            plugin.pluginLog().d("RuleApp", "Rule " + rule.getInstanceId() + " active, foreground app: " + rule.getPackageName());
            plugin.rulePluginApi.ruleStateChanged(rule.getInstanceId(), RuleState.RULE_ACTIVATED);
            // Saved after observers are notified, so an observer calling getRuleState during the
            // callback still sees the previous active rule.
            plugin.saveLastActiveRule(rule.getInstanceId());

            String commandUri = rule.getCommandUri();
            // A null or empty command URI means the rule only reports state and executes nothing.
            if (!TextUtils.isEmpty(commandUri)) {
                plugin.pluginLog().d("RuleApp", "Executing rule with instance id: " + rule.getInstanceId() +
                        ", command uri: " + commandUri);
                // The execute result is only logged; a failing command does not undo the
                // activation already saved.
                P2MError execResult = plugin.p2mApi().getObjectCore().executeUri(P2MUri.fromString(commandUri), new P2MValue());
                plugin.pluginLog().d("RuleApp", "Execute returned: " + execResult);
            }

            // Recorded only on Lollipop and above; the event text reports whether usage access is
            // granted now, not the rule's state.
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                if (UsageHelper.hasUsageAccess(plugin.p2mApi().getContext())) {
                    plugin.appendAppEvent(new AppEvent(rule.getPackageName(), 3, new Date(), "Enabled"));
                } else {
                    plugin.appendAppEvent(new AppEvent(rule.getPackageName(), 3, new Date(), "Disabled"));
                }
            }
        }
    }

    @Override
    public void onRuleDisabled(AppRule rule) {
        // Only the rule saved as active can deactivate, so a disable event for any other instance
        // is ignored.
        if (plugin.readLastActiveRule() == rule.getInstanceId()) {
            plugin.pluginLog().d("RuleApp", "Rule " + rule.getInstanceId() + " inactive, notify observers");
            plugin.rulePluginApi.ruleStateChanged(rule.getInstanceId(), RuleState.RULE_DEACTIVATED);
            // -1 marks that no rule is active
            plugin.saveLastActiveRule(-1);

            // Same event as on activation, so its text again reflects the usage-access permission
            // rather than the deactivation.
            if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                if (UsageHelper.hasUsageAccess(plugin.p2mApi().getContext())) {
                    plugin.appendAppEvent(new AppEvent(rule.getPackageName(), 3, new Date(), "Enabled"));
                } else {
                    plugin.appendAppEvent(new AppEvent(rule.getPackageName(), 3, new Date(), "Disabled"));
                }
            }
        }
    }
}
