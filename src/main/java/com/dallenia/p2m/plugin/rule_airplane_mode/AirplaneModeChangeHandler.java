/*
 * Reacts to each airplane mode change by walking every instance of the plugin's rule object and
 * reading its stored status. Only ENABLED instances are handled; each one's stored trigger is
 * matched against the new state by shouldActivate. The instance's new state is then reported
 * through the plugin's rule API, and an activated instance also runs its stored command URI. The
 * plugin's object must already exist, since getObjects creates it; until then an event is logged
 * and dropped.
 */
package com.dallenia.p2m.plugin.rule_airplane_mode;

import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin.Descriptor;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin.RuleStatus;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin.RuleTrigger;
import com.dallenia.p2m.plugin.rule_api.RuleState;

class AirplaneModeChangeHandler implements AirplaneModeListener {

  final RuleAirplaneModePlugin plugin;

  AirplaneModeChangeHandler(RuleAirplaneModePlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void onAirplaneModeChanged(boolean airplaneModeOn) {
    if (plugin.object == null) {
      plugin.pluginLog().e(RuleAirplaneModePlugin.TAG, "P2M object not initialized!");
      return;
    }

    for (int instanceId : plugin.object.getOperations().getInstances()) {
      // The stored status is the enum ordinal, so 0 means DISABLED and 1 means ENABLED.
      RuleStatus ruleStatus = RuleStatus.values()[plugin.p2mApi().readFromStorage(
          Descriptor.OBJECT.id,
          instanceId,
          Descriptor.STATUS.id
      ).asInteger()];

      if (ruleStatus == RuleStatus.ENABLED) {
        int triggerIndex = plugin.p2mApi().readFromStorage(
            Descriptor.OBJECT.id,
            instanceId,
            Descriptor.TRIGGER.id
        ).asInteger();
        // An unknown trigger value never activates the instance.
        RuleTrigger trigger = triggerIndex >= 0 && triggerIndex < RuleTrigger.values().length
            ? RuleTrigger.values()[triggerIndex] : null;
        if (shouldActivate(trigger, airplaneModeOn)) {
          // The state is reported before the command runs, so listeners see the activation even if
          // the command fails.
          plugin.ruleApi.ruleStateChanged(instanceId, RuleState.RULE_ACTIVATED);
          String commandUri = plugin.p2mApi().readFromStorage(
              Descriptor.OBJECT.id,
              instanceId,
              Descriptor.COMMAND_URI.id
          ).asString();
          plugin.executeCommand(commandUri);
        } else {
          plugin.ruleApi.ruleStateChanged(instanceId, RuleState.RULE_DEACTIVATED);
        }
      }
    }
  }

  private boolean shouldActivate(RuleTrigger trigger, boolean airplaneModeOn) {
    // For example, trigger ACTIVE with airplane mode off gives false, so the instance is
    // deactivated. BOTH always gives true, and a null trigger matches no case.
    return trigger == RuleTrigger.ACTIVE && airplaneModeOn
        || trigger == RuleTrigger.INACTIVE && !airplaneModeOn
        || trigger == RuleTrigger.BOTH;
  }
}
