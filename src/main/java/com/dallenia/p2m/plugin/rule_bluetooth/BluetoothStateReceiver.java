/*
 * Turns Bluetooth adapter state broadcasts into service handler messages: a fully off adapter
 * posts the off message and a fully on adapter posts the on message, both with no delay, while the
 * two transitional states are only logged.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothStateReceiver extends BroadcastReceiver {
	final RuleBluetoothService service;
	
	BluetoothStateReceiver(RuleBluetoothService s) {
		service = s;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent ==  null)
			return;
		
		// A missing extra yields -1, which matches no branch, so the broadcast is ignored.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
		if (state == BluetoothAdapter.STATE_OFF) {
			service.pluginLog().d("RuleBluetoothPlugin", "Bluetooth turned off.");
			service.scheduleMessage(RuleBluetoothService.MSG_BT_OFF, null, 0);
		} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
			service.pluginLog().d("RuleBluetoothPlugin", "Bluetooth turning off...");
		} else if (state == BluetoothAdapter.STATE_TURNING_ON) {
			service.pluginLog().d("RuleBluetoothPlugin", "Bluetooth turning on...");
		} else if (state == BluetoothAdapter.STATE_ON) {
			service.pluginLog().i("RuleBluetoothPlugin", "Bluetooth turned on.");
			service.scheduleMessage(RuleBluetoothService.MSG_BT_ON, null, 0);
		}
	}
}
