/*
 * Receives raw LE scan results, reports every sighted device to the beacon tracker, and forwards
 * only iBeacon advertisements to the service handler as found-beacon messages.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconUtils;

class LeScanResultHandler implements BluetoothAdapter.LeScanCallback {
	final RuleBluetoothService service;
	
	LeScanResultHandler(RuleBluetoothService s) {
		service = s;
	}
	
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		service.beaconTracker.onDeviceFound(device, service.leScanCallback);
		byte[] iBeaconScanData = RuleBluetoothService.extractIBeaconPayload(scanRecord);
		
		if(IBeaconUtils.isIBeacon(iBeaconScanData)) {
			// Posting defers the beacon map update to the handler's thread, so this callback never
			// touches the map itself.
			service.scheduleMessage(
					RuleBluetoothService.MSG_BEACON_FOUND,
					new BeaconScanResult(device.getAddress(), rssi, iBeaconScanData),
					0);
		}
	}
}
