package com.dallenia.p2m.plugin.rule_bluetooth;

/**
 * One LE scan report of an iBeacon, passed from the scan callback to the scan handler's thread
 * (MSG_BEACON_FOUND). scanRecord holds the iBeacon payload, not the whole advertisement.
 */
final class BeaconScanResult {
	final String address;
	final int rssi;
	final byte[] scanRecord;
	
	BeaconScanResult(String address, int rssi, byte[] scanRecord) {
		this.address = address;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
	}
}
