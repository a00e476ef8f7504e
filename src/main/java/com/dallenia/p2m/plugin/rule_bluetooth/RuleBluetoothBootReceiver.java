/*
 * On device boot, signalled by either the standard boot-completed broadcast or the quick-boot
 * action, checks Bluetooth support against the current rule instances, then restarts the rule
 * service when the check reports a change, or otherwise starts it in listen-only mode so the
 * service still registers its adapter state receiver during initialization.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;

public class RuleBluetoothBootReceiver extends AbstractGenericReceiver<RuleBluetoothPlugin> {
	
	private static final String TAG = "RuleBluetoothReceiver";
	
	public static final String QUICKBOOT_ACTION = "com.htc.intent.action.QUICKBOOT_POWERON";
	
	public RuleBluetoothBootReceiver(RuleBluetoothPlugin plugin) {
		super(plugin);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			pluginLog().e(TAG, "RuleBluetooth onReceive - null intent!!!");
			return;
		}
		
		String action = intent.getAction();
		pluginLog().d(TAG, "RuleBluetooth onReceive action: " + action);
		if (isBootAction(action)) {
			
			pluginLog().i(TAG, "RuleBluetoothReceiver received a BOOT intent.");
			P2MError error = P2MError.P2M_204_CHANGED;
			
			RuleBluetoothPlugin p = getPlugin();
			error = p.checkBluetoothSupport(p.getBluetoothRuleObject().getOperations().getInstances());
			
			// Only P2M_204_CHANGED leads to a restart; every other result falls back to
			// listen-only.
			if (error == P2MError.P2M_204_CHANGED) {
				p.restartServiceIfEnabled();
			}
			else {
				p.startService("com.dallenia.p2m.RuleBluetoothService.ACTION_LISTEN_ONLY");
			}
		}
	}
	
	static boolean isBootAction(String action) {
		return Intent.ACTION_BOOT_COMPLETED.equals(action) || QUICKBOOT_ACTION.equals(action);
	}
}
