/*
 * Runs the LE side of the beacon rules: it owns the adapter, the map of seen beacons keyed by
 * device address and the handler through which all timed work passes. Intents start, stop or only
 * initialize the service; scan callbacks and adapter broadcasts post messages that the handler
 * turns into rule triggers and published beacon state. initialize must succeed before any scan
 * method runs, since they use the adapter, tracker and handler it creates.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.AbstractBackgroundService;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.ServiceOverrides;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.plugin.rule_bluetooth.bytes.ByteUtils;
import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconDevice;
import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconUtils;
import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconUtils.IBeaconDistanceDescriptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RuleBluetoothService extends AbstractBackgroundService {
	public static final String ACTION_START = "com.dallenia.p2m.RuleBluetoothService.ACTION_START";
	public static final String ACTION_STOP = "com.dallenia.p2m.RuleBluetoothService.ACTION_STOP";
	public static final String ACTION_LISTEN_ONLY = "com.dallenia.p2m.RuleBluetoothService.ACTION_LISTEN_ONLY";
	public static final int TYPE_NONE                     = 0x00;
	public static final int TYPE_END                      = 0xff;
	
	/**
	 * Period of the beacon check loop, also the delay before its first run.
	 */
	static final long SCAN_DELAY_MS = 1000;
	/** Minimum time in milliseconds before a beacon is considered lost */
	static final long MIN_BEACON_TIMEOUT_MS = 20000;
	
	/** SCAN MESSAGE HANDLER MESSAGE IDS **/
	
	static final int MSG_BEACON_FOUND      = 0xD28D;
	static final int MSG_CHECK_BEACONS     = 0xD292;
	static final int MSG_RESTART_SCAN      = 0xD2AD;
	static final int MSG_STOP_SCAN         = 0xD2AF;
	static final int MSG_BT_OFF       = 0xD2B1;
	static final int MSG_BT_ON        = 0xD2B2;
	static final int MSG_BT_CRASH       = 0xD2B3;
	static final int MSG_RECOVERY_TIMEOUT       = 0xD2B4;
	static final int RECOVERY_DELAY_MS = 10000; // Bluetooth crash recovery expected deadline
	
	/** DEBUG OPTIONS **/
	private static final boolean DEBUG_MODE = false;

	
	private static final int TRIGGER_ENTER = 1;
	private static final int TRIGGER_LEAVE = 2;

// Private data
	
	private BluetoothManager bluetoothManager;
	BluetoothAdapter bluetoothAdapter;
	
	Map<String, IBeaconDevice> beacons;
	/** are we scanning or planning to scan? */
	boolean scanning = false;
	/** Listens for Bluetooth adapter state change **/
	private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);
	/** Device scan callback. */
	BluetoothAdapter.LeScanCallback leScanCallback = new LeScanResultHandler(this);
	/** Monitors last seen state of tracked beacons */
	BeaconTracker beaconTracker;

    /**
     * scheduleMessage and stopScan dereference this, so they need a successful initialize.
     */
    private volatile ScanMessageHandler scanHandler;
    private boolean initialized = false;

// Methods
	
	public RuleBluetoothService(RuleBluetoothPlugin p, String serviceName) {
		super(p, serviceName);
	}
	
	@Override
	public AbstractPlugin getPlugin() {
		return getBluetoothPlugin();
	}
	
	@Override
	public ServiceOverrides onCreate(Context context) {
		initialized = initialize();
		
		return super.onCreate(context);
	}
	
    @Override
    public void onHandleIntent(Intent intent) {
		// A failed retry reports the service finished and drops the intent.
		if (!initialized) {
			initialized = initialize();
			if (!initialized) {
				pluginLog().e("RuleBluetoothPlugin", "Couldn't initalize service! Issue stop command.");
				p2mApi().pluginServiceFinished(RuleBluetoothPlugin.RULE_OBJECT_ID);
				return;
			}
		}
    	
    	// A null intent is treated as a restart by the system.
    	if (intent == null) {
    		pluginLog().w("RuleBluetoothPlugin", "Intent is null!");
    		handleSystemRestart();
    	} else {
            // The command comes from an extra, not the intent action; an unknown or missing
            // command does nothing.
            String action = intent.getStringExtra("PluginActionService");
            pluginLog().d("RuleBluetoothPlugin", "onHandleIntent called, action = " + action);
            if (RuleBluetoothService.ACTION_START.equals(action)) {
            	startScan(false);
			} else if (RuleBluetoothService.ACTION_STOP.equals(action)) {
				shutdown();
			} else if (RuleBluetoothService.ACTION_LISTEN_ONLY.equals(action)) {
				// A successful initialize already registered the adapter state receiver, which is
				// all this command needs.
				pluginLog().d("RuleBluetoothPlugin", "RuleBluetothService launched only to register its BT receivers inside initialize().");
			}
    	}
    }
    
	private void shutdown() {
		// The full stop cancels the tracker and every pending scan message before the receiver is
		// removed.
		stopScan(false);
		
		p2mApi().getContext().unregisterReceiver(stateReceiver);
		
		p2mApi().pluginServiceFinished(RuleBluetoothPlugin.RULE_OBJECT_ID);
	}

	@Override
	public void sendResult(Context ctx) {}
	
	public RuleBluetoothPlugin getBluetoothPlugin() {
		return (RuleBluetoothPlugin) plugin;
	}

	public boolean initialize() {
		boolean result = true;
		// The manager is cached; a later call only re-reads the adapter.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) p2mApi().getContext().
					getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				pluginLog().e("RuleBluetoothPlugin", "Unable to initialize BluetoothManager.");
				result = false;
			}
		}

		if (result) {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				pluginLog().e("RuleBluetoothPlugin", "Unable to obtain a BluetoothAdapter.");
				result = false;
			} else {
				// Each successful call replaces the map, tracker and handler and registers the
				// receiver again; the initialized flag keeps onHandleIntent from repeating it.
				beacons = new HashMap<String, IBeaconDevice>();
				beaconTracker = new BeaconTracker(p2mApi().getContext());
				beaconTracker.setRecoveryListener(new BeaconRecoveryListener(this));
				scanHandler = new ScanMessageHandler(this);
				
				// Near threshold from object 29, instance 0, resource 11
				double theNearThreshold = p2mApi().readFromStorage(RuleBluetoothPlugin.RULE_OBJECT_ID, 0, RuleBluetoothPlugin.NEAR_THRESHOLD_RES).getOrElse(0.0);
				// Zero or less keeps IBeaconUtils' current near threshold.
				if (theNearThreshold > 0.0) {
					IBeaconUtils.nearThreshold = theNearThreshold;
				}
				
				p2mApi().getContext().registerReceiver(stateReceiver,
	            		new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			}
		}
		return result;
	}
	
	// Bluetooth methods for discovery
	
	final void startScan(boolean resume) {
		if (scanning) {
			pluginLog().d("RuleBluetoothPlugin", "startScan called - already scanning!");
			return;
		}
		// The flag takes the adapter's result, so a refused scan leaves it false, yet the check
		// loop and stop timer are still scheduled.
		scanning = bluetoothAdapter.startLeScan(leScanCallback);
		pluginLog().d("RuleBluetoothPlugin", (resume ? "Resumed" : "Started") + " LE scan");
		
		// A resume after a duty-cycle pause keeps the tracker running.
		if (!resume) {
			beaconTracker.start();
		}
		scheduleMessage(MSG_CHECK_BEACONS, null, SCAN_DELAY_MS);
		
		// Stored in seconds: 30 schedules the pause at 30000 ms; 0 or less never pauses.
		Integer activeScanPeriod = getBluetoothPlugin().getMaxActivePeriodFromStorage().get(RuleBluetoothPlugin.ACTIVE_SCAN_RES).getOrElse(0);
		if (activeScanPeriod > 0) {
			scheduleMessage(MSG_STOP_SCAN, null, activeScanPeriod * 1000);
		}
	}
	
	final void stopScan(boolean pausing) {
		bluetoothAdapter.stopLeScan(leScanCallback);
		
		// A pause keeps the stop and restart messages, since pauseScan posts the restart before
		// calling here; a full stop cancels the duty cycle.
		if (!pausing) {
			beaconTracker.stop();
			
			scanHandler.removeMessages(MSG_STOP_SCAN);
			scanHandler.removeMessages(MSG_RESTART_SCAN);
		}
		
		scanning = false;
		
		// Both cases cancel the check loop and any recovery timeout; startScan arms the loop
		// again.
		scanHandler.removeMessages(MSG_CHECK_BEACONS);
		scanHandler.removeMessages(MSG_RECOVERY_TIMEOUT);
		
		pluginLog().d("RuleBluetoothPlugin", (pausing ? "Paused" : "Stopped") + " LE scan");
	}
	
	final boolean scheduleMessage(int id, Object obj, long delay) {
		Message msg = scanHandler.obtainMessage();
		msg.what = id;
		msg.obj = obj;
		
		
		// sendMessageDelayed returns false when the looper is quitting; the caller then gets
		// false.
		if (!scanHandler.sendMessageDelayed(msg, delay)) {
			assert(false);
			pluginLog().e("RuleBluetoothPlugin", "Handler couldn't send message!!!");
			return false;
		}
		return true;
	}
	
	/**
	 * Walks the record as AD structures (length byte, type byte, length minus one data bytes) and
	 * returns a copy of the first TYPE_END (0xFF, manufacturer-specific) data, or null. Example:
	 * 02 01 06 1A FF plus 25 bytes yields one flags byte, skips to index 3, then returns the 25
	 * bytes.
	 */
	static byte[] extractIBeaconPayload(byte[] scanRecord) {
		byte[] result = null;
		
		int i = 0;
		while (i < scanRecord.length) {
			int datalen = ByteUtils.toUnsigned(scanRecord[i++]);
			// A zero length marks padding after the last structure.
			if (datalen == 0) {
				break;
			}
			// The rest must hold the type byte and the data, so a truncated record stops without
			// reading past the array.
			if (datalen > scanRecord.length - i) {
				// length runs past the end of the record
				break;
			}
			
			int datatype = ByteUtils.toUnsigned(scanRecord[i++]);
			if (datatype == 0) {
				// after some byte sees just 0 till the end
				break;
			}
			byte[] data = Arrays.copyOfRange(scanRecord, i, i + datalen - 1);
			
			if (datatype == TYPE_END) {
				result = data;
				break;
			}
			
			// The type byte is already consumed, so this lands on the next length byte.
			i += datalen - 1;
			
		}
		
		return result;
	}
	
	/**
	 * triggerType is 0 when a beacon is entered and 1 when it is left;
	 * rule mode 2 reacts to both.
	 */
	final void notifyRuleTrigger(IBeaconDevice beacon, IBeaconDistanceDescriptor distDesc, int triggerType) {
		pluginLog().d("RuleBluetoothPlugin", "beacon: " + beacon.toString() + ", trigger: " + triggerType);
		
		Pair<Integer, P2MObjInstanceValue> rule = getBluetoothPlugin().getRuleFromStorage(beacon);
		// Beacons without a stored rule trigger nothing.
		if (rule != null) {
			int instance = rule.first;
			P2MObjInstanceValue value = rule.second;
			
			
			// Rule state changes before the trigger filter, so it is reported even when the rule
			// ignores this event.
			if (triggerType == 0) {
				getBluetoothPlugin().getRulePluginApi().ruleStateChanged(instance, RuleState.RULE_ACTIVATED);
			}
			else if (triggerType == 1) {
				getBluetoothPlugin().getRulePluginApi().ruleStateChanged(instance, RuleState.RULE_DEACTIVATED);
			}
			
			// Execute the rule
			
			int curr_trigger;
			int execUrl_res;
						
			// FAR selects the far URL; every other descriptor uses the near URL.
			if (distDesc == IBeaconDistanceDescriptor.FAR) {
				execUrl_res = RuleBluetoothPlugin.FAR_URL_RES;
			} else {
				execUrl_res = RuleBluetoothPlugin.NEAR_URL_RES;
			}
			
			curr_trigger = value.resources.get(RuleBluetoothPlugin.TRIGGER_RES).getOrElse(0);

			pluginLog().d("RuleBluetoothPlugin", "curr.trigger:" + curr_trigger + ", instance:" + instance);
			
			// Example: trigger 1 ignores an enter (0) and returns here; trigger 2 runs for both;
			// an empty trigger value counts as 0.
			if ((curr_trigger != 2) && (curr_trigger != triggerType)) {
				return;
			}
			
			String execUrl = value.resources.get(execUrl_res).getOrElse("");
			pluginLog().d("RuleBluetoothPlugin", "Execute instance: " + instance
					+ ", execURL: " + execUrl);
			
			// An empty URL runs nothing; an execution error is only logged.
			if (!TextUtils.isEmpty(execUrl)) {
				P2MError error = p2mApi().getObjectCore().executeUri(P2MUri.fromString(execUrl), null);
				pluginLog().d("RuleBluetoothPlugin", "Execute returned: " + error);
			}
		}
	}
	
	final void publishBeaconState(IBeaconDevice beacon, IBeaconDistanceDescriptor distDesc) {
		// write beacon state to beaconstate resources 1, 2, 3, 4 and 5
		P2MObjInstanceValue state = new P2MObjInstanceValue();
		state.resources.put(RuleBluetoothPlugin.DATA_UUID_RES, new P2MValue(beacon.getUuid()));
		state.resources.put(3, new P2MValue(beacon.getMajor()));
		state.resources.put(4, new P2MValue(beacon.getMinor()));
		// The status is the descriptor's ordinal, so reordering that enum changes the published
		// values.
		state.resources.put(RuleBluetoothPlugin.DATA_STATUS_RES, new P2MValue(distDesc.ordinal()));
		state.resources.put(RuleBluetoothPlugin.DATA_TIMESTAMP_RES, new P2MValue(beacon.getLastSeen()));
		// Writes straight through the data object's operations into instance 0, then signals the
		// change through the object core.
		getBluetoothPlugin().getBluetoothRuleDataObject().getOperations().onWriteInst(new P2MUri(RuleBluetoothPlugin.RULE_DATA_OBJECT_ID, 0), state);
		p2mApi().getObjectCore().asyncInstanceChange(getBluetoothPlugin().getBluetoothRuleDataObject().getId(), 0);
	}
	
	private void handleSystemRestart() {
		pluginLog().d("RuleBluetoothPlugin" , "Entering onRestartedBySystem()");
		// Unlike the boot receiver, any other result does nothing here, with no listen-only
		// fallback.
		if (getBluetoothPlugin().checkBluetoothSupport(getBluetoothPlugin().getBluetoothRuleObject().getOperations().getInstances()) == P2MError.P2M_204_CHANGED) {
			getBluetoothPlugin().restartServiceIfEnabled();
		}
	}
}
