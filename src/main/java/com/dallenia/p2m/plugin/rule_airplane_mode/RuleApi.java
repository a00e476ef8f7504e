package com.dallenia.p2m.plugin.rule_airplane_mode;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin.Descriptor;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin.RuleStatus;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin.RuleTrigger;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;

/**
 * Rule plugin API of the airplane mode rule.
 *
 * Reports the state of a rule instance and enables or disables it.
 */
class RuleApi extends AbstractRulePluginAPI {

  final RuleAirplaneModePlugin plugin;

  /**
   * Constructor for plugin API
   *
   * @param plugin Plugin of this API
   */
  RuleApi(RuleAirplaneModePlugin plugin) {
    super();
    this.plugin = plugin;
  }

  /**
   * Id of the rule object
   *
   * @see com.dallenia.p2m.plugin.rule_api.IRulePluginAPI#getRuleId()
   * @return Id of the rule object
   */
  @Override
  public int getRuleId() {
    return Descriptor.OBJECT.id;
  }

  /**
   * Get state of rule
   *
   * @see com.dallenia.p2m.plugin.rule_api.IRulePluginAPI#getRuleState(int)
   * @param instanceId Instance ID
   * @return state of rule
   */
  @Override
  public RuleState getRuleState(int instanceId) {
    P2MValue triggerValue = plugin.p2mApi().readFromStorage(
        Descriptor.OBJECT.id,
        instanceId,
        Descriptor.TRIGGER.id
    );
    RuleState state;
    // An instance with no stored trigger always reports deactivated, whatever the airplane mode.
    if (!triggerValue.isEmpty()) {
      // The trigger is stored as a RuleTrigger ordinal, so reordering that enum changes the
      // meaning of values already stored.
      RuleTrigger trigger = RuleTrigger.values()[triggerValue.asInteger()];
      // The airplane mode is read live on each call. ACTIVE matches on, INACTIVE matches off, and
      // BOTH matches either, so BOTH always reports activated.
      switch (trigger) {
        case BOTH:
          state = RuleState.RULE_ACTIVATED;
          break;
        case ACTIVE:
          state = plugin.isAirplaneModeOn() ? RuleState.RULE_ACTIVATED : RuleState.RULE_DEACTIVATED;
          break;
        case INACTIVE:
          state = plugin.isAirplaneModeOn() ? RuleState.RULE_DEACTIVATED : RuleState.RULE_ACTIVATED;
          break;
        default:
          throw new RuntimeException("getRuleState() for the airplane rule instance " + instanceId
                                     + " got into the default switch branch.");
      }
    } else {
      state = RuleState.RULE_DEACTIVATED;
    }

    return state;
  }

  /**
   * Enable rule
   *
   * @see com.dallenia.p2m.plugin.rule_api.IRulePluginAPI#enableRule(int)
   * @param instanceId Instance ID
   */
  @Override
  public void enableRule(int instanceId) {
    // writeStatus returns P2M_204_CHANGED only when the storage write succeeds. Any other result
    // is rethrown as a RuntimeException carrying the error code.
    P2MError result = plugin.writeStatus(instanceId, RuleStatus.ENABLED);
    if (result == P2MError.P2M_204_CHANGED) {
      return;
    }

    throw new RuntimeException("Could not enable the airplane rule instance " + instanceId
                               + ". P2MError result: " + result);
  }

  /**
   * Disable rule
   *
   * @see com.dallenia.p2m.plugin.rule_api.IRulePluginAPI#disableRule(int)
   * @param instanceId Instance ID
   */
  @Override
  public void disableRule(int instanceId) {
    // Same rule as enableRule. Only P2M_204_CHANGED is success, and anything else throws.
    P2MError result = plugin.writeStatus(instanceId, RuleStatus.DISABLED);
    if (result == P2MError.P2M_204_CHANGED) {
      return;
    }

    throw new RuntimeException("Could not disable the airplane rule instance " + instanceId
                               + ". P2MError result: " + result);
  }

}
