/*
 * Backs the disable-rule execute operation: executing the resource hands the URI's instance id to
 * the plugin's disableBluetoothRule and returns its error code unchanged, ignoring the parameter.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

class DisableBluetoothRuleOperations extends P2MDefaultResourceOperations {
	final RuleBluetoothPlugin plugin;
	
	DisableBluetoothRuleOperations(RuleBluetoothPlugin pl) {
		plugin = pl;
	}
	
	@Override
	public P2MError onExec(P2MUri uri, P2MValue param) {
		return plugin.disableBluetoothRule(uri.getInstanceId());
	}
}
