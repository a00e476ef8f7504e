/*
 * Carries out the service's timed and posted work on the looper of the thread that created it:
 * found beacons update the shared map, a one-second check loop fires enter and leave triggers,
 * stop and restart messages form the scan duty cycle, and adapter and crash-recovery messages
 * reset or pause scanning. Everything it reads and writes lives on the service.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.os.Handler;
import android.os.Message;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconDevice;
import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconUtils.IBeaconDistanceDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ScanMessageHandler extends Handler {
	private RuleBluetoothService service;
	
	public ScanMessageHandler(RuleBluetoothService s) {
		super();
		service = s;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case RuleBluetoothService.MSG_BEACON_FOUND:
				handleBeaconFound(msg);
				break;
			case RuleBluetoothService.MSG_CHECK_BEACONS:
				checkBeacons();
				break;
			case RuleBluetoothService.MSG_RESTART_SCAN:
				resumeScan();
				break;
			case RuleBluetoothService.MSG_STOP_SCAN:
				pauseScan();
				break;
			case RuleBluetoothService.MSG_BT_OFF:
				handleBluetoothOff();
				break;
			case RuleBluetoothService.MSG_BT_ON:
				handleBluetoothOn();
				break;
			case RuleBluetoothService.MSG_BT_CRASH:
				handleCrashRecovery();
				break;
			case RuleBluetoothService.MSG_RECOVERY_TIMEOUT:
				forceRecoveryFinish();
				break;
		}
	}
	
	private void handleBeaconFound(Message msg) {
		BeaconScanResult scanResult = (BeaconScanResult) msg.obj;
		// A known address only gets a new RSSI; the stored record stays the first sighting's.
		if (service.beacons.containsKey(scanResult.address)) {
			(service.beacons.get(scanResult.address)).setRssi(scanResult.rssi);
		} else {
			IBeaconDevice p = new IBeaconDevice(scanResult.rssi, scanResult.scanRecord);
			service.beacons.put(scanResult.address, p);
		}
	}
	
	private void checkBeacons() {
		// While the flag is false (paused or recovering) nothing ages out or triggers, but the
		// loop still reschedules itself.
		if(service.scanning) {

			long currTime = System.currentTimeMillis();
			
			HashMap<Integer, P2MValue> values = service.getBluetoothPlugin().getMaxActivePeriodFromStorage();
			Integer onTime = values.get(RuleBluetoothPlugin.ACTIVE_SCAN_RES).getOrElse(0);
			Integer offTime = values.get(RuleBluetoothPlugin.INACTIVE_SCAN_RES).getOrElse(0);
			long minBeaconTimeoutMs = onTime + offTime;
			
			// The longer of 20 s and one on/off cycle: on 30 plus off 60 seconds gives 90000 ms; 5
			// plus 5 gives 20000 ms.
			long interval = Math.max(RuleBluetoothService.MIN_BEACON_TIMEOUT_MS, minBeaconTimeoutMs * 1000);
			Set<Map.Entry<String, IBeaconDevice>> beaconSet = service.beacons.entrySet();
			List<String> expiredKeys = new ArrayList<String>(); 
			for (Map.Entry<String, IBeaconDevice> entry : beaconSet) {
				IBeaconDevice beacon = entry.getValue();
				long beaconAge = currTime - beacon.getLastSeen().getTime();
				if (beaconAge > interval) {
					// remove
					service.pluginLog().d("RuleBluetoothPlugin", "remove beacon: " + beacon);
					// Removal waits until after the loop, since removing during iteration would
					// throw ConcurrentModificationException.
					expiredKeys.add(entry.getKey());
				} else if (!beacon.isInRange()) {
					// check proximity and notify on new, near and far
					IBeaconDistanceDescriptor curr = beacon.updateDistance();
					// A beacon whose isInRange() is false gets a fresh distance, an enter trigger
					// and published state; a trigger's IllegalArgumentException is only logged so
					// the loop continues.
					try {
						service.notifyRuleTrigger(beacon, curr, 0);
					} catch (IllegalArgumentException e) {
						service.pluginLog().e("RuleBluetoothPlugin", e.toString());
					}
					service.publishBeaconState(beacon, curr);
				}
			}
			for (String key : expiredKeys) {
				IBeaconDevice beacon = service.beacons.get(key);
				// Each departed beacon fires a leave trigger before removal; its state is not
				// published.
				IBeaconDistanceDescriptor curr = beacon.updateDistance();
				try {
					service.notifyRuleTrigger(beacon, curr, 1);
				} catch (IllegalArgumentException e) {
					service.pluginLog().e("RuleBluetoothPlugin", e.toString());
				}
				service.beacons.remove(key);
			}
		}
		service.scheduleMessage(RuleBluetoothService.MSG_CHECK_BEACONS, null, RuleBluetoothService.SCAN_DELAY_MS);
	}
	
	private void resumeScan() {
		service.startScan(true);
	}
	
	private void pauseScan() {
		// With 0 or less the stop message is ignored and scanning never pauses; the restart is
		// posted first and stopScan(true) keeps it.
		Integer offPeriod = service.getBluetoothPlugin().getMaxActivePeriodFromStorage().get(RuleBluetoothPlugin.INACTIVE_SCAN_RES).getOrElse(0);
		if(offPeriod > 0) {
		
			service.scheduleMessage(RuleBluetoothService.MSG_RESTART_SCAN, null, offPeriod * 1000);
			service.stopScan(true);
		}
		
	}
	
	private void handleBluetoothOff() {
		service.getBluetoothPlugin().writeNotifyBLEStatus(RuleBluetoothPlugin.BleStatus.DISABLED);
		// Beacons go without leave triggers, and the scanning flag is untouched.
		service.beacons.clear();
	}
	
	private void handleBluetoothOn() {
		service.getBluetoothPlugin().writeNotifyBLEStatus(RuleBluetoothPlugin.BleStatus.ENABLED);
		// Stopping first clears the flag so startScan's guard does not skip the restart, and the
		// tracker and duty cycle start fresh.
		service.stopScan(false);
		service.startScan(false);
	}
	
	private void handleCrashRecovery() {
		RuleBluetoothService parent = service;
		
		// While recovering, the flag is cleared without stopping the adapter scan and a 10 s
		// timeout is armed; a message after recovery cancels it and restarts the scan if the flag
		// is clear.
		if (parent.beaconTracker.isRecovering()) {
			if (!parent.scanning) {
				parent.pluginLog().d("RuleBluetoothPlugin", "Bluetooth crash recovery in progress, scanning already stopped");
				return;
			}
			parent.pluginLog().d("RuleBluetoothPlugin", "Bluetooth crash recovery in progress, pausing scan");
			parent.scanning = false;
			parent.scheduleMessage(RuleBluetoothService.MSG_RECOVERY_TIMEOUT, null, RuleBluetoothService.RECOVERY_DELAY_MS);
		} else {
			parent.pluginLog().d("RuleBluetoothPlugin", "Bluetooth crash recovery finished, resuming scan");
			removeMessages(RuleBluetoothService.MSG_RECOVERY_TIMEOUT);
			if (!parent.scanning) {
				parent.scanning = parent.bluetoothAdapter.startLeScan(parent.leScanCallback);
				if (!parent.scanning) {
					parent.pluginLog().e("RuleBluetoothPlugin", "Failed to start LE scan");
				}
			}
		}
	}
	
	private void forceRecoveryFinish() {
		RuleBluetoothService parent = service;
		
		parent.pluginLog().w("RuleBluetoothPlugin", "Forcefully finishing recovery");
		// Reached when recovery outlasts RECOVERY_DELAY_MS; the scan restarts directly, not
		// through startScan, so no second check loop or stop timer is posted.
		parent.beaconTracker.finishRecovery();
		
		if (!parent.scanning) {
			parent.scanning = parent.bluetoothAdapter.startLeScan(parent.leScanCallback);
			if (!parent.scanning) {
				parent.pluginLog().e("RuleBluetoothPlugin", "Failed to start LE scan");
			}
		}
	}
}
