package com.dallenia.p2m.plugin.rule_bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the last seen state of the devices the LE scan reports, and recovers the Bluetooth stack
 * from the crash that some Android 4.x stacks suffer after recording too many distinct addresses.
 * When RECOVERY_THRESHOLD addresses have been seen since the last flush, the tracker stops the LE
 * scan and runs a discovery, which clears the stack's record. The recovery listener is called when
 * the recovery starts and again when the discovery ends; finishRecovery() ends it at once, without
 * a call.
 */
class BeaconTracker {
	static final int RECOVERY_THRESHOLD = 1500;
	
	private final Context context;
	private final Set<String> seenAddresses = new HashSet<String>();
	private RuleCallback recoveryListener;
	private boolean started = false;
	private volatile boolean recovering = false;
	
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (endRecovery() && recoveryListener != null) {
				recoveryListener.onComplete();
			}
		}
	};
	
	BeaconTracker(Context context) {
		this.context = context;
	}
	
	void setRecoveryListener(RuleCallback listener) {
		recoveryListener = listener;
	}
	
	synchronized void start() {
		if (!started) {
			started = true;
			seenAddresses.clear();
			context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
	}
	
	synchronized void stop() {
		if (started) {
			started = false;
			context.unregisterReceiver(discoveryReceiver);
			finishRecovery();
		}
	}
	
	void onDeviceFound(BluetoothDevice device, BluetoothAdapter.LeScanCallback scanCallback) {
		synchronized (this) {
			if (!started || recovering) {
				return;
			}
			seenAddresses.add(device.getAddress());
			if (seenAddresses.size() < RECOVERY_THRESHOLD) {
				return;
			}
			recovering = true;
			BluetoothAdapter adapter = adapter();
			adapter.stopLeScan(scanCallback);
			adapter.startDiscovery();
		}
		if (recoveryListener != null) {
			recoveryListener.onComplete();
		}
	}
	
	boolean isRecovering() {
		return recovering;
	}
	
	void finishRecovery() {
		if (endRecovery()) {
			adapter().cancelDiscovery();
		}
	}
	
	/** Returns whether a recovery was running. */
	private synchronized boolean endRecovery() {
		boolean wasRecovering = recovering;
		recovering = false;
		seenAddresses.clear();
		return wasRecovering;
	}
	
	private BluetoothAdapter adapter() {
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
