/*
 * Executable operation that enables the rule instance addressed by the URI. It ignores the
 * arguments and returns writeStatus's result: changed on a successful store, otherwise an internal
 * error.
 */
package com.dallenia.p2m.plugin.rule_airplane_mode;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin.RuleStatus;

class EnableOperations extends P2MDefaultResourceOperations {

  final RuleAirplaneModePlugin plugin;

  EnableOperations(RuleAirplaneModePlugin plugin) {
    super();
    this.plugin = plugin;
  }

  @Override
  public P2MError onExec(P2MUri uri, P2MValue args) {
    return plugin.writeStatus(uri.getInstanceId(), RuleStatus.ENABLED);
  }
}
