/*
 * Defines two P2M objects for iBeacon rules and drives the companion Bluetooth service. The
 * mutable rule object (29) holds, per instance, a beacon UUID/major/minor, near and far command
 * URLs, trigger, scan periods, near threshold and an enabled flag. The stored data object (30)
 * holds read-only beacon status fields plus a BLE status at instance 0. getObjects builds both
 * lazily from cached resource lists whose builders also fill the DB index lists. Enabling or
 * disabling writes the enabled flag straight to storage and then starts the service with a start
 * or stop action. Query helpers find a rule by beacon identity or the enabled rule with the
 * longest active scan period.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.util.Pair;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.factory.P2MDbIndexFactory;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IDbHelper;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RuleBluetoothPlugin extends AbstractPlugin {
    static final String TAG = "RuleBluetoothPlugin";
    /**
     * Object ids used with p2mApi() storage and query calls; 29 is the configurable rule object,
     * 30 the stored data object.
     */
    static final int RULE_OBJECT_ID = 29;
    static final int RULE_DATA_OBJECT_ID = 30;

    public static final int INVALID_INSTANCE = -1;

    /**
     * Resource ids of the rule object; MAJOR_ID_RES and MINOR_ID_RES are also reused as the
     * major/minor ids of the data object.
     */
    static final int MAJOR_ID_RES = 3;
    static final int MINOR_ID_RES = 4;
    static final int UUID_RES = 5;
    static final int NEAR_URL_RES = 6;
    static final int FAR_URL_RES = 7;
    static final int TRIGGER_RES = 8;
    static final int ACTIVE_SCAN_RES = 9;
    static final int INACTIVE_SCAN_RES = 10;
    static final int NEAR_THRESHOLD_RES = 11;
    static final int ENABLED_RES = 12;

    /**
     * Resource ids of the data object; ids 3 and 4 in that object come from MAJOR_ID_RES and
     * MINOR_ID_RES above.
     */
    static final int DATA_UUID_RES = 1;
    static final int DATA_STATUS_RES = 2;
    static final int DATA_TIMESTAMP_RES = 5;
    static final int DATA_BLE_STATUS_RES = 6;

    /**
     * Intent extra key that carries the instance id to the activation activity, and the single
     * operation attribute passed when queueing it.
     */
    public static final String EXTRA_INSTANCE_ID = "EXTRA_INSTANCE_ID";

    // Bluetooth Rule Object
    private static final String PLUGIN_NAME = "Bluetooth Rule";

    private IP2MObject ruleObject;
    private IP2MObject ruleDataObject;
    /**
     * Built at field initialisation so the same instance is registered in onRegisterPluginAPI and
     * returned by getRulePluginApi.
     */
    private AbstractRulePluginAPI pluginApi = new BluetoothRulePluginApi(this);

    @Override
    public List<IP2MObject> getObjects() {
        if(ruleObject == null) {
            // Arguments run left to right, so createRuleResources() fills ruleIndexes before that
            // field is read; passing the indexes ahead of the resources would hand the factory
            // null.
            ruleObject = P2MMutableObjectFactory.createObject(RULE_OBJECT_ID, PLUGIN_NAME,
                    createRuleResources(), p2mApi(),
                    new LowerCaseValueOperations(p2mApi()),
                    ruleIndexes);
        }
        if(ruleDataObject == null) {
            // Same ordering rule: createRuleDataResources() must run before ruleDataIndexes is
            // read.
            ruleDataObject = P2MImmutableObjectFactory.createStoredObject(RULE_DATA_OBJECT_ID, DATA_PLUGIN_NAME,
                    createRuleDataResources(), p2mApi(), ruleDataIndexes);
        }

        return Arrays.asList(ruleObject, ruleDataObject);
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
        registry.registerPluginAPI(IRulePluginAPI.class, pluginApi);
    }

    public IP2MObject getBluetoothRuleObject() {
        return ruleObject;
    }

    public IP2MObject getBluetoothRuleDataObject() {
        return ruleDataObject;
    }

    /**
     * With validation on, any result from checkBluetoothSupport other than 204 returns early
     * without touching the flag; 204 also comes back when Bluetooth is merely switched off, so the
     * flag is still written and the service still started.
     */
    public P2MError enableBluetoothRule(int instance, boolean validateInstances) {
        pluginLog().d(TAG, "enableBluetoothRule for instance: " + instance);

        if (validateInstances) {
            Set<Integer> instances = new HashSet<>();
            instances.add(instance);
            final P2MError res = checkBluetoothSupport(instances);
            if (res != P2MError.P2M_204_CHANGED) {
                return res;
            }
        }

        // The flag is stored before the service is started, so if startService throws because no
        // service matched, the instance stays marked enabled.
        p2mApi().writeToStorage(RULE_OBJECT_ID, instance, ENABLED_RES, new P2MValue(true));

        return startService("com.dallenia.p2m.RuleBluetoothService.ACTION_START");
    }

    /**
     * No Bluetooth check here: the flag is cleared and the stop action sent regardless of adapter
     * state.
     */
    P2MError disableBluetoothRule(int instance) {
        p2mApi().writeToStorage(RULE_OBJECT_ID, instance, ENABLED_RES, new P2MValue(false));

        return startService("com.dallenia.p2m.RuleBluetoothService.ACTION_STOP");
    }

    /**
     * Cached after the first build; ruleIndexes is only filled as a side effect of
     * createRuleResources.
     */
    private List<IP2MResource> ruleResources = null;
    private List<IP2MDbIndex> ruleIndexes = null;

    private List<IP2MResource> createRuleResources() {
        if (ruleResources == null) {
            ruleResources = new ArrayList<>();

            // Unlike the other fields, the UUID goes through BluetoothRuleResourceOperations
            // rather than plain storage; getRuleFromStorage compares it in lower case, so lookups
            // only match lower-case stored values.
            final IP2MResource uuidResource = P2MResourceFactory.createReadWriteResource(UUID_RES, "iBeacon UUID",
                    P2MType.STRING, false, new BluetoothRuleResourceOperations(this));
            ruleResources.add(uuidResource);

            final IP2MResource majorResource = P2MResourceFactory.createReadWriteStoredResource(MAJOR_ID_RES,
                    "iBeacon major ID", P2MType.INTEGER, p2mApi());
            ruleResources.add(majorResource);

            final IP2MResource minorResource = P2MResourceFactory.createReadWriteStoredResource(MINOR_ID_RES,
                    "iBeacon minor ID", P2MType.INTEGER, p2mApi());
            ruleResources.add(minorResource);

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(NEAR_URL_RES, "Command URL near",
                    P2MType.STRING, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(FAR_URL_RES, "Command URL far",
                    P2MType.STRING, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(TRIGGER_RES, "Trigger",
                    P2MType.INTEGER, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(ACTIVE_SCAN_RES,
                    "Active scan period", P2MType.INTEGER, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(INACTIVE_SCAN_RES,
                    "Inactive scan period", P2MType.INTEGER, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(NEAR_THRESHOLD_RES,
                    "Near distance threshold", P2MType.FLOAT, p2mApi()));

            // Start and Stop are executable resources with ids 0 and 1, declared further down.
            ruleResources.add(P2MResourceFactory.createExecutableResource(START_RESOURCE_ID,
                    "Start", P2MType.NONE, new EnableBluetoothRuleOperations(this)));

            ruleResources.add(P2MResourceFactory.createExecutableResource(STOP_RESOURCE_ID,
                    "Stop", P2MType.NONE, new DisableBluetoothRuleOperations(this)));

            // Read-only through the resource API; enableBluetoothRule and disableBluetoothRule
            // write it directly with writeToStorage.
            final IP2MResource ruleEnabledResource = P2MResourceFactory.createReadOnlyStoredResource(
                    ENABLED_RES, "Enabled", P2MType.BOOLEAN, p2mApi());
            ruleResources.add(ruleEnabledResource);

            // Raw List and Pair types; index 0 is a composite over major, minor and UUID, the same
            // three columns getRuleFromStorage filters on.
            List dbIndexCols = new ArrayList<>();
            dbIndexCols.add(new Pair(majorResource.getDesc(), P2MResourceOrder.UNSPECIFIED));
            dbIndexCols.add(new Pair(minorResource.getDesc(), P2MResourceOrder.UNSPECIFIED));
            dbIndexCols.add(new Pair(uuidResource.getDesc(), P2MResourceOrder.UNSPECIFIED));

            ruleIndexes = new ArrayList<>(2);
            ruleIndexes.add(P2MDbIndexFactory.createDbIndex(0, false, dbIndexCols));
            // Index 1 covers the enabled column, matching the enabled > 0 filters in
            // restartServiceIfEnabled and getMaxActivePeriodFromStorage.
            ruleIndexes.add(P2MDbIndexFactory.createDbIndex(1, false, Collections.singletonList(
                    new Pair<>(ruleEnabledResource.getDesc(), P2MResourceOrder.UNSPECIFIED))));
        }

        return ruleResources;
    }

    private List<IP2MResource> ruleDataResources = null;
    private List<IP2MDbIndex> ruleDataIndexes = null;

    private static final String DATA_PLUGIN_NAME = "Bluetooth Rule Data";

    /**
     * Every data resource is read-only and stored, so values reach this object only through
     * writeToStorage, as writeNotifyBLEStatus does for the BLE status.
     */
    private List<IP2MResource> createRuleDataResources() {
        if (ruleDataResources == null) {
            ruleDataResources = new ArrayList<>();

            final IP2MResource uuidResource = P2MResourceFactory.createReadOnlyStoredResource(DATA_UUID_RES, "iBeacon UUID", P2MType.STRING, p2mApi());
            ruleDataResources.add(uuidResource);

            final IP2MResource majorResource = P2MResourceFactory.createReadOnlyStoredResource(MAJOR_ID_RES, "iBeacon major ID", P2MType.INTEGER, p2mApi());
            ruleDataResources.add(majorResource);

            final IP2MResource minorResource = P2MResourceFactory.createReadOnlyStoredResource(MINOR_ID_RES, "iBeacon minor ID", P2MType.INTEGER, p2mApi());
            ruleDataResources.add(minorResource);

            ruleDataResources.add(P2MResourceFactory.createReadOnlyStoredResource(DATA_STATUS_RES, "Status", P2MType.INTEGER, p2mApi()));

            ruleDataResources.add(P2MResourceFactory.createReadOnlyStoredResource(DATA_TIMESTAMP_RES, "Timestamp", P2MType.TIME, p2mApi()));

            ruleDataResources.add(P2MResourceFactory.createReadOnlyStoredResource(DATA_BLE_STATUS_RES, "BLE Status", P2MType.INTEGER, p2mApi()));

            List dbIndexCols = new ArrayList<>();
            dbIndexCols.add(new Pair(majorResource.getDesc(), P2MResourceOrder.UNSPECIFIED));
            dbIndexCols.add(new Pair(minorResource.getDesc(), P2MResourceOrder.UNSPECIFIED));
            dbIndexCols.add(new Pair(uuidResource.getDesc(), P2MResourceOrder.UNSPECIFIED));
            // A single index on major, minor and UUID, built in the same order as the rule
            // object's first index.
            ruleDataIndexes = Collections.singletonList(P2MDbIndexFactory.createDbIndex(0, false, dbIndexCols));
        }
        return ruleDataResources;
    }

    private static final int START_RESOURCE_ID = 0;
    private static final int STOP_RESOURCE_ID = 1;
    private PluginRegistry registry = null;

    /**
     * Built once; the service action strings must match exactly those passed to startService, and
     * the activity action those used in checkBluetoothSupport.
     */
    @Override
    public PluginRegistry getRegistry() {
        if (registry == null) {
            registry = new PluginRegistry();
            registry.services.add("com.dallenia.p2m.RuleBluetoothService.ACTION_START");
            registry.services.add("com.dallenia.p2m.RuleBluetoothService.ACTION_STOP");
            registry.services.add("com.dallenia.p2m.RuleBluetoothService.ACTION_LISTEN_ONLY");
            // Both boot-completed actions are registered for the plugin receiver.
            registry.receiverActions.add(Intent.ACTION_BOOT_COMPLETED);
            registry.receiverActions.add("com.htc.intent.action.QUICKBOOT_POWERON");
            registry.activities.add("RuleBluetoothActivity.ACTIVATE");
        }
        return registry;
    }

    @Override
    public IGenericActivity <RuleBluetoothPlugin> getPluginActivity() { return new BluetoothRuleActivity(this); }

    @Override
    public IGenericReceiver <RuleBluetoothPlugin> getPluginReceiver() { return new RuleBluetoothBootReceiver(this); }

    @Override
    public IGenericService <RuleBluetoothPlugin> getPluginService() { return new RuleBluetoothService(this, PLUGIN_NAME); }

    /**
     * No plugin callback is provided; callers get null.
     */
    @Override
    public IPluginCallback <RuleBluetoothPlugin> getPluginCallback() { return null; }

    /**
     * Declares plugin API version 1.0, with 0 both as the target and required minor version.
     */
    @Override
    public int getAPIMajorVersion() {
        return 1;
    }

    @Override
    public int getAPITargetMinorVersion() {
        return 0;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginName() { return PLUGIN_NAME; }

    @Override
    public String pluginVersion() { return "1.2.2"; }

    /**
     * Context.startService returns null when no service matches the intent; that case becomes an
     * IllegalArgumentException, so callers get either 204 or an exception, never an error code.
     */
    public P2MError startService(String action) {
        final Intent serviceIntent = p2mApi().getPluginServiceIntent(action);
        final ComponentName component = p2mApi().getContext().startService(serviceIntent);
        if (component == null) {
            throw new IllegalArgumentException("Service not found for action " + action);
        }
        return P2MError.P2M_204_CHANGED;
    }

    /**
     * Checks run in order: no BLE feature gives 503, a missing manager or adapter gives 500, and
     * both a disabled and an enabled adapter give 204, so 204 means only that the rule can
     * proceed.
     */
    P2MError checkBluetoothSupport(final Set<Integer> instances) {
        if (!p2mApi().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            pluginLog().e(TAG, "The client device's OS does not have the support for the BTLE feature");
            return P2MError.P2M_503_SERVICE_UNAVAILABLE;
        }

        final BluetoothAdapter bluetoothAdapter;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) p2mApi().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            pluginLog().e(TAG, "Unable to initialize BluetoothManager.");
            return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                pluginLog().e(TAG, "Unable to obtain a BluetoothAdapter.");
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            } else if (!bluetoothAdapter.isEnabled()) {
                // queue an activation activity for every instance while Bluetooth is off
                for (final int instance : instances) {
                    // Each instance gets its own intent with its id as an extra; an empty set
                    // queues nothing and still returns 204.
                    final Intent activateIntent =
                            p2mApi().getPluginActivityIntent("RuleBluetoothActivity.ACTIVATE");
                    activateIntent.putExtra(EXTRA_INSTANCE_ID, instance);
                    String[] operationAttrs = {EXTRA_INSTANCE_ID};
                    p2mApi().startQueuedPluginActivity(activateIntent, operationAttrs);
                }
                return P2MError.P2M_204_CHANGED;
            }
        }

        return P2MError.P2M_204_CHANGED;
    }

    /**
     * LIMIT 1 is appended to the where clause because only existence matters: the start action
     * carries no instance, so one enabled instance is enough to restart the service.
     */
    void restartServiceIfEnabled() {
        final String enabledCol = p2mApi().getDbHelper().getColumnName(ENABLED_RES);
        final Map<Integer, P2MObjInstanceValue> instances = p2mApi().doQuery(
                RULE_OBJECT_ID, Collections.emptySet(), enabledCol + ">0 LIMIT 1");
        if (instances.size() > 0) {
            pluginLog().i(TAG, "Restarting the BTLE service because the instance: "
                    + instances.keySet().iterator().next() + " was previously enabled.");
            startService("com.dallenia.p2m.RuleBluetoothService.ACTION_START");
        }
    }

    /**
     * A missing stored value is read as false, so an instance that was never enabled counts as
     * disabled.
     */
    public boolean isInstanceEnabled(int instance) {
        return p2mApi().readFromStorage(RULE_OBJECT_ID, instance, ENABLED_RES).getOrElse(false);
    }

    /**
     * The enum ordinal is stored at data instance 0 (ENABLED is 0, DISABLED is 1), and a change
     * notification is sent only when the write succeeds.
     */
    public void writeNotifyBLEStatus(BleStatus status) {
        if (p2mApi().writeToStorage(RULE_DATA_OBJECT_ID, 0, DATA_BLE_STATUS_RES,
                new P2MValue(status.ordinal()))) {
            p2mApi().getObjectCore().asyncResourceChange(RULE_DATA_OBJECT_ID, 0,
                    DATA_BLE_STATUS_RES);
        } else {
            pluginLog().e(TAG, "Could not write to storage BLE status " + status);
        }
    }

    AbstractRulePluginAPI getRulePluginApi() {
        return pluginApi;
    }

    /**
     * Stored by ordinal in writeNotifyBLEStatus, so reordering these constants changes the
     * persisted values.
     */
    public enum BleStatus {
        ENABLED,
        DISABLED
    }

    public Pair<Integer, P2MObjInstanceValue> getRuleFromStorage(IBeaconDevice device) {
        return getRuleFromStorage(device.getUuid(), device.getMajor(), device.getMinor());
    }

    /**
     * The UUID is lower-cased with Locale.US and quoted by sqlEscapeString; major and minor are
     * formatted as integers, e.g. "ABC", 1, 2 gives uuidCol='abc' AND majorCol=1 AND minorCol=2. A
     * null uuid throws.
     */
    public Pair<Integer, P2MObjInstanceValue> getRuleFromStorage(String uuid, int majorID, int minorID) {
        Pair<Integer, P2MObjInstanceValue> rule = null;
        final IDbHelper dbHelper = p2mApi().getDbHelper();
        final String uuidColumnName = dbHelper.getColumnName(RuleBluetoothPlugin.UUID_RES);
        final String majorColumnName = dbHelper.getColumnName(RuleBluetoothPlugin.MAJOR_ID_RES);
        final String minorColumnName = dbHelper.getColumnName(RuleBluetoothPlugin.MINOR_ID_RES);
        final String whereClause = String.format(Locale.US, "%s=%s AND %s=%d AND %s=%d",
                uuidColumnName, DatabaseUtils.sqlEscapeString(uuid.toLowerCase(Locale.US)),
                majorColumnName, majorID, minorColumnName, minorID);

        Map<Integer, P2MObjInstanceValue> results = p2mApi().doQuery(
                RuleBluetoothPlugin.RULE_OBJECT_ID, null, whereClause);
        // With no match null is returned; with several matches the first key in the map's
        // iteration order wins.
        if (results.size() != 0) {
            int instance = results.keySet().iterator().next();
            rule = new Pair<>(instance, results.get(instance));
        }

        return rule;
    }

    /**
     * Returns the resource map of the enabled instance with the largest active scan period, or
     * null when none is enabled. For example, enabled periods 5000 and 10000 return the 10000
     * instance.
     */
    public HashMap<Integer, P2MValue> getMaxActivePeriodFromStorage() {
        final IDbHelper dbHelper = p2mApi().getDbHelper();
        final String activePeriodColumnName = dbHelper.getColumnName(RuleBluetoothPlugin.ACTIVE_SCAN_RES);
        // The trailing space keeps the enabled filter separate from the ORDER BY text that is
        // appended to the same where clause.
        final String enabledClause = dbHelper.getColumnName(RuleBluetoothPlugin.ENABLED_RES) + " > 0 ";
        // select the max active period
        final String whereClause = enabledClause
                + "order by " + activePeriodColumnName + " desc limit 1";

        final Map<Integer, P2MObjInstanceValue> instances = p2mApi().doQuery(
                RuleBluetoothPlugin.RULE_OBJECT_ID, null, whereClause);

        HashMap<Integer, P2MValue> rule = null;
        if (instances.size() != 0) {
            rule = instances.get(instances.keySet().iterator().next()).resources;
        }

        return rule;
    }
}
