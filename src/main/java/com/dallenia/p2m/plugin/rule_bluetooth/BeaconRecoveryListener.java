/*
 * Relays the tracker's recovery-complete callback to the service as an immediate crash-recovery
 * handler message.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

class BeaconRecoveryListener implements RuleCallback {
	final RuleBluetoothService service;
	
	BeaconRecoveryListener(RuleBluetoothService s) {
		service = s;
	}

	@Override
	public void onComplete() {
		service.scheduleMessage(RuleBluetoothService.MSG_BT_CRASH, null, 0);
	}
}
