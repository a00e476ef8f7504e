/*
 * Implements a Wi-Fi rule plugin with two stored objects: a mutable rule object (id 22), whose
 * instances hold a rule id, SSID, trigger, scan interval, command URI and enabled/status flags,
 * and an immutable data object (id 88), whose instance 0 records the most recently reported
 * network. The static applyRuleInstance and disableRuleInstance entry points validate an instance
 * and mark it enabled or disabled. For "scan" rules they also send ACTION_ADD_RULE or
 * ACTION_REMOVE_RULE intents to the plugin service. The public callbacks update stored status,
 * notify the object core and rule API listeners, and may execute the stored command URI.
 * Plugin-wide flags are kept in storage under string keys on the rule object; getObjects must run
 * before the methods that use ruleObject or dataObject.
 */
package com.dallenia.p2m.plugin.rule_network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Pair;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDbIndexFactory;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.plugin.rule_network.networks.NetworkEntry;
import com.dallenia.p2m.plugin.rule_network.networks.NetworkStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own NetworkStore implementation, which onRegisterPluginAPI registers alongside the
 * rule API adapter.
 */
public final class RuleNetworkPlugin extends AbstractPlugin implements NetworkStore {

    private static final boolean DEBUG = false;

    /**
     * parseWifiRule uses this when an instance has no scan interval value; an explicitly stored 0
     * overrides it.
     */
    private static final int DEFAULT_SCAN_INTERVAL = 300;

    /**
     * Joined with an instance id to form per-rule active keys, for example "ACTIVE_SCAN_3" for
     * scan rule instance 3.
     */
    private static final String ACTIVE_SCAN_PREFIX = "ACTIVE_SCAN_";
    private static final String ACTIVE_CONN_PREFIX = "ACTIVE_CONN_";

    static final String LOG_TAG = "RuleNetwork";

    public static final int RULE_OBJECT_ID = 22;
    static final int DATA_OBJECT_ID = 88;

    /**
     * Resource ids within the rule and data objects; the data object reuses SSID 8 and status 2
     * with its own meaning for status.
     */
    static final int RESOURCE_START_ID = 0;
    static final int RESOURCE_STOP_ID = 1;
    static final int RESOURCE_COMMAND_URI_ID = 4;
    static final int RESOURCE_TRIGGER_ID = 5;
    static final int RESOURCE_SCAN_INTERVAL_ID = 6;
    static final int RESOURCE_LAST_SCAN_TIME_ID = 7;
    static final int RESOURCE_WIFI_SCAN_STATUS_ID = 11;

    /**
     * Codes stored in the Status resource; statusCodeToBoolean rejects any other value.
     */
    static final int STATUS_ACTIVE = 0;
    static final int STATUS_INACTIVE = 1;

    /**
     * Values of the RuleID resource that select behaviour; an empty RuleID is handled like "wifi".
     */
    public static final String SCAN_RULE_TYPE = "scan";
    public static final String WIFI_RULE_TYPE = "wifi";

    private static final String RULE_OBJECT_NAME = "Network Rule";
    private static final String DATA_OBJECT_NAME = "Network Data";

    private static final String PLUGIN_CLASS_NAME = "com.dallenia.p2m.plugin.rule_network.RuleNetworkPlugin";

    /**
     * Storage keys are prefixed with the plugin class name and stored under the rule object id,
     * separate from instance resources.
     */
    private static final String ACTIVE_RULES_KEY =
            PLUGIN_CLASS_NAME + ".KEY_ACTIVE_RULES";
    private static final String SCAN_SERVICE_STATE_KEY =
            PLUGIN_CLASS_NAME + ".KEY_SCAN_SERVICE_STATE";
    private static final String LAST_SCAN_ASKED_KEY =
            PLUGIN_CLASS_NAME + ".KEY_LAST_TIME_ASKED_SCAN_ALWAYS";

    /**
     * 3600000 * 12 = 43,200,000 ms, that is 12 hours between scan-always prompts; the product fits
     * in an int.
     */
    private static final long SCAN_ALWAYS_ASK_INTERVAL_MS = 3600000 * 12;

    /**
     * Boxed so they can be used directly as keys of P2MObjInstanceValue.resources.
     */
    private static final Integer RESOURCE_STATUS_ID = 2; // connection/scan rule status
    static final Integer RESOURCE_ENABLED_ID = 3;
    static final Integer RESOURCE_SSID_ID = 8;
    static final Integer RESOURCE_RULE_ID = 9;
    static final Integer RESOURCE_TIMESTAMP_ID = 10;

    // objects
    private IP2MObject ruleObject;
    /**
     * Both objects are created lazily by getObjects and stay null until it runs.
     */
    private IP2MObject dataObject = null;

    private PluginRegistry pluginRegistry = null;

    /**
     * Built once by buildRuleResources, which also fills dbIndexes as a side effect.
     */
    private ArrayList<IP2MResource> ruleResources = null;
    private List<IP2MDbIndex> dbIndexes = null;
    private List<IP2MResource> dataResources = null;

    /**
     * Adapter through which rule activation and deactivation are reported to IRulePluginAPI
     * listeners.
     */
    private AbstractRulePluginAPI rulePluginApi = new WifiRulePluginApi(this);

    @Override
    public List<IP2MObject> getObjects() {
        if (ruleObject == null) {
            // Arguments are evaluated left to right, so buildRuleResources() runs and assigns
            // dbIndexes before dbIndexes is read as the last argument.
            ruleObject = P2MMutableObjectFactory.createStoredObject(RULE_OBJECT_ID,
                    RULE_OBJECT_NAME, buildRuleResources(), p2mApi(), dbIndexes);
        }
        if (dataObject == null) {
            dataObject = P2MImmutableObjectFactory.createStoredObject(DATA_OBJECT_ID,
                    DATA_OBJECT_NAME, buildDataResources(), p2mApi());
        }
        // Order matters: getObject relies on the rule object being at index 0.
        return Arrays.asList(ruleObject, dataObject);
    }

    @Override
    public void onInitFinished(boolean isFirstRun) {
        // On first run, seeds instance 0 with empty or default values so a rule exists to edit;
        // Status starts as 1 (inactive).
        if (isFirstRun) {
            P2MObjInstanceValue instanceValue = new P2MObjInstanceValue();
            instanceValue.resources.put(RESOURCE_RULE_ID, new P2MValue(""));
            instanceValue.resources.put(RESOURCE_ENABLED_ID, new P2MValue(false));
            instanceValue.resources.put(RESOURCE_STATUS_ID, new P2MValue(toStatusCode(false)));
            instanceValue.resources.put(RESOURCE_COMMAND_URI_ID, new P2MValue(""));
            instanceValue.resources.put(RESOURCE_TRIGGER_ID, new P2MValue(0));
            instanceValue.resources.put(RESOURCE_SCAN_INTERVAL_ID, new P2MValue(0));
            instanceValue.resources.put(RESOURCE_SSID_ID, new P2MValue(""));

            // auto-add a new instance
            ruleObject.getOperations().onCreateInst(new P2MUri(RULE_OBJECT_ID, 0), instanceValue);
        }
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry pluginPlugAPIRegistry) {
        pluginPlugAPIRegistry.registerPluginAPI(NetworkStore.class, this);
        pluginPlugAPIRegistry.registerPluginAPI(IRulePluginAPI.class, rulePluginApi);
    }

    public IP2MObject getObject() {
        // Index 0 is the rule object, as built in getObjects.
        return getObjects().get(0);
    }

    // ================ Rule instance handling ================

    static P2MError applyRuleInstance(RuleNetworkPlugin plugin, int instanceId) {
        return plugin.applyRuleInstance(instanceId);
    }

    /**
     * Results: 404 if the instance can't be read, 203 if already enabled, 402 for an unparsable
     * scan rule, 400 for an unknown rule id, otherwise the outcome of enabling.
     */
    private P2MError applyRuleInstance(int instanceId) {
        P2MError result;

        P2MObjInstanceValue instanceValue = p2mApi().readFromStorage(RULE_OBJECT_ID, instanceId);
        if (instanceValue != null && !instanceValue.resources.isEmpty()) {

            // check if enabled
            P2MValue enabledValue = instanceValue.resources.get(RESOURCE_ENABLED_ID);
            // An already enabled instance is left untouched, so repeated Start calls don't restart
            // the scan service.
            if (!enabledValue.isEmpty() && enabledValue.asBoolean()) {
                result = P2MError.P2M_203_NOT_MODIFIED;
            } else {
                P2MValue ruleIdValue = instanceValue.resources.get(RESOURCE_RULE_ID);
                String ruleId = ruleIdValue.isEmpty() ? "" : ruleIdValue.asString();

                // Only "scan" rules need the service; the rule is parsed first so a bad
                // configuration is rejected before anything is written.
                if (ruleId.equals(SCAN_RULE_TYPE)) {
                    WifiRule wifiRule = parseWifiRule(instanceId, instanceValue);
                    if (wifiRule == null) {
                        result = P2MError.P2M_402_BAD_OPTION;
                    } else {
                        // Enabled is written before the service is started, so a failed service
                        // start returns 500 with Enabled already set to true.
                        result = setInstanceEnabled(instanceId, true);

                        if (result.isSuccess()) {
                            // With scanning unavailable, the rule stays enabled and returns 204;
                            // the prompt path can later resume it via userAllowedScanAlways.
                            if (isWifiScanAvailable()) {
                                result = startAddRuleService(wifiRule);
                            } else if (isScanAlwaysFeatureSupported()) {
                                askUserToAllowScanAlways(instanceId);
                                result = P2MError.P2M_204_CHANGED;
                            } else {
                                pluginLog().w(LOG_TAG, "WiFi is not available");
                                setWifiStatus(WifiStatus.DISABLED);
                                result = P2MError.P2M_204_CHANGED;
                            }
                        }
                    }
                } else if (ruleId.equals(WIFI_RULE_TYPE) || ruleId.isEmpty()) {
                    // just store the data - no need to activate anything
                    result = setInstanceEnabled(instanceId, true);
                } else {
                    pluginLog().w(LOG_TAG, "Unknown rule id: " + ruleIdValue.asString());
                    // 400 is returned only when RuleID is set to something other than "scan" or
                    // "wifi".
                    result = P2MError.P2M_400_BAD_REQUEST;
                }
            }
        } else {
            pluginLog().w(LOG_TAG, "Could not read instance " + instanceId);
            result = P2MError.P2M_404_NOT_FOUND;
        }

        return result;
    }

    static P2MError disableRuleInstance(RuleNetworkPlugin plugin, int instanceId) {
        return plugin.disableRuleInstance(instanceId);
    }

    /**
     * Returns 203 when the instance isn't enabled; a missing Enabled value counts as not enabled.
     */
    private P2MError disableRuleInstance(int instanceId) {
        P2MValue enabledValue = p2mApi().readFromStorage(
                RULE_OBJECT_ID, instanceId, RESOURCE_ENABLED_ID);

        P2MError result;

        if (!enabledValue.isEmpty() && enabledValue.asBoolean()) {
            P2MValue ruleIdValue = p2mApi().readFromStorage(
                    RULE_OBJECT_ID, instanceId, RESOURCE_RULE_ID);
            String ruleId = ruleIdValue.isEmpty() ? "" : ruleIdValue.asString();

            // Scan rules are disabled through the remove service, which clears Enabled only after
            // the service start succeeds.
            if (ruleId.equals(SCAN_RULE_TYPE)) {
                result = startRemoveRuleService(instanceId);
            } else {
                result = setInstanceEnabled(instanceId, false);
            }
        } else {
            result = P2MError.P2M_203_NOT_MODIFIED;
        }

        return result;
    }

    // ================ Objects definition ================

    private List<? extends IP2MResource> buildRuleResources() {
        if (ruleResources == null) {
            ruleResources = new ArrayList<IP2MResource>();

            IP2MResource ruleIdResource = P2MResourceFactory.createReadWriteStoredResource(
                    RESOURCE_RULE_ID, "RuleID", P2MType.STRING, p2mApi());
            ruleResources.add(ruleIdResource);

            // Created read-only; in this class its value is changed only through
            // setInstanceEnabled.
            IP2MResource enabledResource = P2MResourceFactory.createReadOnlyStoredResource(
                    RESOURCE_ENABLED_ID, "Enabled", P2MType.BOOLEAN, p2mApi());
            ruleResources.add(enabledResource);

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(
                    RESOURCE_COMMAND_URI_ID, "Command URI", P2MType.STRING, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(
                    RESOURCE_TRIGGER_ID, "Trigger", P2MType.INTEGER, p2mApi()));

            // Not storage-backed: reads go through WifiRuleReadOperations, while
            // wifiRuleStateChanged writes the stored value.
            ruleResources.add(P2MResourceFactory.createReadOnlyResource(
                    RESOURCE_STATUS_ID, "Status", P2MType.INTEGER,
                    new WifiRuleReadOperations(this)));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(
                    RESOURCE_SCAN_INTERVAL_ID, "Scan interval", P2MType.INTEGER, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadOnlyStoredResource(
                    RESOURCE_LAST_SCAN_TIME_ID, "LastScanTime", P2MType.TIME, p2mApi()));

            ruleResources.add(P2MResourceFactory.createReadWriteStoredResource(
                    RESOURCE_SSID_ID, "Wi-Fi SSID", P2MType.STRING, p2mApi()));

            // exec
            ruleResources.add(P2MResourceFactory.createExecutableResource(
                    RESOURCE_START_ID, "Start", P2MType.NONE, new EnableRuleOperations(this)));

            ruleResources.add(P2MResourceFactory.createExecutableResource(
                    RESOURCE_STOP_ID, "Stop", P2MType.NONE, new DisableRuleOperations(this)));

            // Index over RuleID and Enabled, the two columns filtered by getEnabledWifiRules and
            // hasEnabledWifiRules.
            List<Pair<IP2MResourceDesc, P2MResourceOrder>> columns =
                    new ArrayList<Pair<IP2MResourceDesc, P2MResourceOrder>>(2);

            columns.add(new Pair<IP2MResourceDesc, P2MResourceOrder>(
                    ruleIdResource.getDesc(), P2MResourceOrder.UNSPECIFIED));
            columns.add(new Pair<IP2MResourceDesc, P2MResourceOrder>(
                    enabledResource.getDesc(), P2MResourceOrder.UNSPECIFIED));

            // Assigned here, so dbIndexes is non-null only after the first buildRuleResources
            // call.
            dbIndexes = Collections.singletonList(P2MDbIndexFactory.createDbIndex(
                    0, false, columns));
        }
        return ruleResources;
    }

    private List<IP2MResource> buildDataResources() {
        // Data object resources are read-only stored values, written internally by appendNetwork
        // and setWifiStatus.
        if (dataResources == null) {
            dataResources = new ArrayList<IP2MResource>();

            dataResources.add(P2MResourceFactory.createReadOnlyStoredResource(
                    RESOURCE_SSID_ID, "ssid", P2MType.STRING, p2mApi()));

            dataResources.add(P2MResourceFactory.createReadOnlyStoredResource(
                    RESOURCE_STATUS_ID, "Status", P2MType.INTEGER, p2mApi()));

            dataResources.add(P2MResourceFactory.createReadOnlyStoredResource(
                    RESOURCE_TIMESTAMP_ID, "Timestamp", P2MType.TIME, p2mApi()));

            // Holds WifiStatus.ordinal(), so 0 means enabled and 1 disabled.
            dataResources.add(P2MResourceFactory.createReadOnlyStoredResource(
                    RESOURCE_WIFI_SCAN_STATUS_ID,
                    "WiFi Scan status", P2MType.INTEGER, p2mApi()));

        }
        return dataResources;
    }

    @Override
    public PluginRegistry getRegistry() {
        // Built once; the action strings declared here must match those used when building intents
        // below.
        if (pluginRegistry == null) {
            pluginRegistry = new PluginRegistry();

            // Connectivity and Wi-Fi state broadcasts go to the receiver returned by
            // getPluginReceiver.
            pluginRegistry.receiverActions.add(ConnectivityManager.CONNECTIVITY_ACTION);
            pluginRegistry.receiverActions.add(WifiManager.WIFI_STATE_CHANGED_ACTION);

            pluginRegistry.activities.add(
                    "com.dallenia.p2m.plugin.rule_network.activity.RuleActivity.ACTION");

            // Add, remove, restart and stop service actions used by startAddRuleService,
            // startRemoveRuleService, startRestartService, startStopService and the restart alarm.
            pluginRegistry.services.add(
                    "com.dallenia.p2m.plugin.rule_network.ACTION_ADD_RULE");
            pluginRegistry.services.add(
                    "com.dallenia.p2m.plugin.rule_network.ACTION_REMOVE_RULE");
            pluginRegistry.services.add(
                    "com.dallenia.p2m.plugin.rule_network.ACTION_RESTART");
            pluginRegistry.services.add(
                    "com.dallenia.p2m.plugin.rule_network.ACTION_STOP");

        }
        return pluginRegistry;
    }

    @Override
    public IGenericActivity<RuleNetworkPlugin> getPluginActivity() {
        // Each call returns a new wrapper bound to this plugin; no instance is cached.
        return new ScanAlwaysActivity(this);
    }

    @Override
    public IGenericReceiver<RuleNetworkPlugin> getPluginReceiver() {
        return new NetworkStateReceiver(this);
    }

    @Override
    public IGenericService<RuleNetworkPlugin> getPluginService() {
        return new WifiRuleService(this, RULE_OBJECT_NAME);
    }

    @Override
    public IPluginCallback<RuleNetworkPlugin> getPluginCallback() {
        // No plugin callback is provided.
        return null;
    }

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
    public String pluginName() {
        return "WiFi Rule";
    }

    @Override
    public String pluginVersion() {
        return "1.1.8";
    }

    // ================ Rule active handling ================

    private String buildActiveKey(String ruleId, int instanceId) {
        // Any rule id other than "scan", including null or empty, uses the connection prefix.
        String prefix = SCAN_RULE_TYPE.equals(ruleId) ? ACTIVE_SCAN_PREFIX : ACTIVE_CONN_PREFIX;
        return prefix + instanceId;
    }

    static boolean isRuleActive(RuleNetworkPlugin plugin, String ruleId, int instanceId) {
        return plugin.isRuleActive(ruleId, instanceId);
    }

    private boolean isRuleActive(String ruleId, int instanceId) {
        // A missing key reads as false, so rules are inactive until activateRule stores the flag.
        return p2mApi().readFromStorage(RULE_OBJECT_ID, buildActiveKey(ruleId, instanceId),
                P2MValueType.forSingle(P2MType.BOOLEAN)).getOrElse(false);
    }

    private void setRuleActive(String ruleId, int instanceId, boolean set) {
        String key = buildActiveKey(ruleId, instanceId);
        // Clearing deletes the key rather than storing false; isRuleActive treats both the same.
        if (set) {
            p2mApi().writeToStorage(RULE_OBJECT_ID, key, new P2MValue(true));
        } else {
            p2mApi().deleteFromStorage(RULE_OBJECT_ID, key, false);
        }
   }

    void activateRule(int instanceId, String ruleId) {
        // Notifies only on a transition, so a second activateRule for the same rule sends no
        // duplicate event.
        if (!isRuleActive(ruleId, instanceId)) {
            setRuleActive(ruleId, instanceId, true);
            rulePluginApi.ruleStateChanged(instanceId, RuleState.RULE_ACTIVATED);
        }
    }

    void deactivateRule(int instanceId, String ruleId) {
        if (isRuleActive(ruleId, instanceId)) {
            setRuleActive(ruleId, instanceId, false);
            rulePluginApi.ruleStateChanged(instanceId, RuleState.RULE_DEACTIVATED);
        }
    }

    // ================ Network data handling section ================

    @Override
    public synchronized void appendNetwork(NetworkEntry networkEntry) {
        // Every entry is written to instance 0, so each call replaces the previously stored
        // network.
        final P2MUri location = new P2MUri(DATA_OBJECT_ID, 0);
        pluginLog().d(LOG_TAG, "ssid: " + networkEntry.ssid
                + ", Timestamp:" + networkEntry.seenAt.toString() + ", instance: 0");

        P2MObjInstanceValue instanceValue = new P2MObjInstanceValue();
        // A null SSID is stored as an empty string so the STRING resource always has a value.
        String ssid = networkEntry.ssid == null ? "" : networkEntry.ssid;
        instanceValue.resources.put(RESOURCE_SSID_ID, new P2MValue(ssid));
        instanceValue.resources.put(RESOURCE_TIMESTAMP_ID, new P2MValue(networkEntry.seenAt));
        instanceValue.resources.put(RESOURCE_STATUS_ID, new P2MValue(networkEntry.signal));

        // Writes through the object operations, then schedules an asynchronous change notification
        // for instance 0.
        dataObject.getOperations().onWriteInst(location, instanceValue);
        p2mApi().getObjectCore().asyncInstanceChange(DATA_OBJECT_ID, 0);
    }

    @Override
    public List<NetworkEntry> getNetworkList() {
        IP2MApi p2mApi = p2mApi();
        List<NetworkEntry> entries = new ArrayList<NetworkEntry>();

        // Reads each resource separately per instance; with appendNetwork writing only instance 0,
        // this normally yields at most one entry.
        for (int instanceId : dataObject.getOperations().getInstances()) {
            String ssid = p2mApi.readFromStorage(DATA_OBJECT_ID, instanceId,
                    RESOURCE_SSID_ID).asString();
            int signal = p2mApi.readFromStorage(DATA_OBJECT_ID, instanceId,
                    RESOURCE_STATUS_ID).asInteger();
            Date seenAt = p2mApi.readFromStorage(DATA_OBJECT_ID, instanceId,
                    RESOURCE_TIMESTAMP_ID).asDate();

            entries.add(new NetworkEntry(ssid, signal, seenAt));
        }

        return entries;
    }

    // ================ Rule Instance status ================

    private static int toStatusCode(boolean active) {
        return active ? STATUS_ACTIVE : STATUS_INACTIVE;
    }

    /**
     * Example: 0 gives true, 1 gives false, and 2 gives null, which parseWifiRule treats as
     * invalid.
     */
    private static Boolean statusCodeToBoolean(int statusCode) {
        return (statusCode == STATUS_ACTIVE || statusCode == STATUS_INACTIVE)
                ? (statusCode == STATUS_ACTIVE) : null;
    }

    final ReadResult<P2MValue> readStatus(int instanceId) {
        P2MValue statusValue = p2mApi().readFromStorage(RULE_OBJECT_ID, instanceId,
                RESOURCE_STATUS_ID);
        // A missing status reads as 1 (inactive); the result code is always 205.
        if (statusValue == null || statusValue.isEmpty()) {
            statusValue = new P2MValue(toStatusCode(false));
        } else {
            statusValue = new P2MValue(statusValue.asInteger());
        }
        return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT, statusValue);
    }

    // ================ Scanning functionality ================

    private void setWifiStatus(WifiStatus status) {
        // Listeners are notified only when the write succeeds.
        if (p2mApi().writeToStorage(DATA_OBJECT_ID, 0, RESOURCE_WIFI_SCAN_STATUS_ID,
                new P2MValue(status.ordinal()))) {
            p2mApi().getObjectCore().asyncResourceChange(DATA_OBJECT_ID, 0,
                    RESOURCE_WIFI_SCAN_STATUS_ID);
        } else {
            pluginLog().e(LOG_TAG, "Could not write to storage" + " Wifi status " + status);
        }
    }

    private P2MError setInstanceEnabled(int instanceId, boolean enabled) {
        P2MError error;

        // Returns 204 on success and 500 when storage rejects the write; no change notification is
        // sent.
        if (!p2mApi().writeToStorage(RULE_OBJECT_ID, instanceId, RESOURCE_ENABLED_ID,
                new P2MValue(enabled))) {
            pluginLog().w(LOG_TAG, "Could not save Enabled value, instance ID: " + instanceId);
            error = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        } else {
            error = P2MError.P2M_204_CHANGED;
        }

        return error;
    }

    /**
     * Returns null, after logging, when SSID or Trigger is missing, Trigger is outside 0..2, the
     * interval is negative, or Status holds an unknown code.
     */
    private WifiRule parseWifiRule(int instanceId, P2MObjInstanceValue instanceValue) {
        WifiRule wifiRule = null;

        P2MValue ssidValue = instanceValue.resources.get(RESOURCE_SSID_ID);
        if (ssidValue == null || ssidValue.isEmpty()) {
            pluginLog().w(LOG_TAG, "SSID P2M value empty");
        } else {
            String ssid = ssidValue.asString();

            P2MValue triggerValue = instanceValue.resources.get(RESOURCE_TRIGGER_ID);
            if (triggerValue == null || triggerValue.isEmpty()) {
                pluginLog().w(LOG_TAG, "Trigger P2M value empty");
            } else {
                int trigger = triggerValue.asInteger();
                // Only trigger values 0, 1 and 2 are accepted.
                if (trigger < 0 || trigger > 2) {
                    pluginLog().w(LOG_TAG, "Invalid value for Trigger: " + trigger);
                } else {
                    // Example: with no stored interval the rule gets 300; a stored 0 is kept, and
                    // -5 rejects the rule.
                    int interval = DEFAULT_SCAN_INTERVAL;
                    P2MValue intervalValue = instanceValue.resources.get(RESOURCE_SCAN_INTERVAL_ID);
                    if (intervalValue != null && !intervalValue.isEmpty()) {
                        interval = intervalValue.asInteger();
                        if (interval < 0) {
                            pluginLog().w(LOG_TAG, "Invalid value for Interval: " + interval);
                            return null;
                        }
                    }

                    // A missing Status defaults to false, so a new rule starts as not in range.
                    Boolean status = false;
                    P2MValue statusValue = instanceValue.resources.get(RESOURCE_STATUS_ID);
                    if (statusValue != null && !statusValue.isEmpty()) {
                        int statusCode = statusValue.asInteger();
                        status = statusCodeToBoolean(statusCode);
                        if (status == null) {
                            pluginLog().w(LOG_TAG, "Invalid value for Status: " + statusCode);
                            return null;
                        }
                    }

                    Date lastScan = null;
                    P2MValue lastScanValue =
                            instanceValue.resources.get(RESOURCE_LAST_SCAN_TIME_ID);
                    if (lastScanValue != null && !lastScanValue.isEmpty()) {
                        lastScan = lastScanValue.asDate();
                    }

                    // Last scan time stays null when never recorded.
                    wifiRule = new WifiRule(instanceId, ssid, trigger, interval, status, lastScan);
                }
            }
        }

        return wifiRule;
    }

    private P2MError startAddRuleService(WifiRule wifiRule) {
        P2MError result;

        Intent intent = p2mApi().getPluginServiceIntent(
                "com.dallenia.p2m.plugin.rule_network.ACTION_ADD_RULE");
        intent.putExtra("com.dallenia.p2m.plugin.rule_network.EXTRA_WIFI_RULE", wifiRule);

        // Context.startService returns null when the service can't be found, which is reported as
        // 500.
        if (p2mApi().getContext().startService(intent) == null) {
            pluginLog().e(LOG_TAG, "Failed to start service. Intent: " + intent);
            result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        } else {
            result = P2MError.P2M_204_CHANGED;
        }

        return result;
    }

    private P2MError startRemoveRuleService(int instanceId) {
        P2MError result;

        Intent intent = p2mApi().getPluginServiceIntent(
                "com.dallenia.p2m.plugin.rule_network.ACTION_REMOVE_RULE");
        intent.putExtra("com.dallenia.p2m.plugin.rule_network.EXTRA_INSTANCE", instanceId);

        if (p2mApi().getContext().startService(intent) == null) {
            pluginLog().e(LOG_TAG, "Failed to start service. Intent: " + intent);
            result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        } else {
            // Enabled is cleared only after the service was started; a successful write is
            // reported as 204.
            result = setInstanceEnabled(instanceId, false);
            if (result.isSuccess()) {
                result = P2MError.P2M_204_CHANGED;
            }
        }

        return result;
    }

    public Set<WifiRule> getEnabledWifiRules() {
        Set<WifiRule> wifiRules = new HashSet<WifiRule>();

        String enabledClause = p2mApi().getDbHelper().getColumnName(RESOURCE_ENABLED_ID);
        String ruleClause = p2mApi().getDbHelper().getColumnName(RESOURCE_RULE_ID);
        // Example result: "<enabled column>=1 AND <rule column>='scan'", so only enabled scan
        // rules are returned.
        String selection = String.format(Locale.US,
                "%s=1 AND %s='%s'", enabledClause, ruleClause, SCAN_RULE_TYPE);

        Map<Integer, P2MObjInstanceValue> map = p2mApi().doQuery(
                RULE_OBJECT_ID, null, selection);

        // Instances that fail parseWifiRule are skipped silently instead of failing the whole
        // query.
        for (int instanceId : map.keySet()) {
            WifiRule wifiRule = parseWifiRule(instanceId, map.get(instanceId));
            if (wifiRule != null) {
                wifiRules.add(wifiRule);
            }
        }

        return wifiRules;
    }

    public boolean hasEnabledWifiRules() {
        String enabledClause = p2mApi().getDbHelper().getColumnName(RESOURCE_ENABLED_ID);
        String ruleClause = p2mApi().getDbHelper().getColumnName(RESOURCE_RULE_ID);
        String selection = String.format(Locale.US,
                "%s=1 AND %s='%s' LIMIT 1", enabledClause, ruleClause, SCAN_RULE_TYPE);
        return p2mApi().doQuery(RULE_OBJECT_ID, Collections.<Integer>emptySet(),
                selection).size() > 0;
    }

    public void wifiBecameEnabled() {
        setWifiStatus(WifiStatus.ENABLED);

        // The service is restarted only when scan rules exist and the stored state says it isn't
        // running.
        if (hasEnabledWifiRules()) {
            if (!isScanServiceRunning()) {
                pluginLog().d(LOG_TAG, "WiFi enabled, restarting service");
                startRestartService();
            }
        }
    }

    public void wifiBecameDisabled() {
        // With scan-always mode scanning may still be available after Wi-Fi turns off, in which
        // case nothing is changed.
        if (!isWifiScanAvailable()) { // it may be already enabled again (scan always mode)

            setWifiStatus(WifiStatus.DISABLED);

            if (hasEnabledWifiRules()) {
                // A running service is stopped, and on supported versions the user may be
                // prompted, subject to the 12-hour limit.
                if (!isWifiScanAvailable()) {
                    if (isScanServiceRunning()) {
                        pluginLog().d(LOG_TAG, "WiFi disabled, Scan always not available."
                                + " Stopping service");
                        startStopService();
                    }

                    if (isScanAlwaysFeatureSupported()) {
                        askUserToAllowScanAlways(-1);
                    }
                }
            }
        }
  }

    public boolean isWifiScanAvailable() {
        WifiManager wifiManager = (WifiManager)p2mApi().getContext().getSystemService(
                Context.WIFI_SERVICE);
        boolean available;
        // Wi-Fi on means available; when off, only scan-always mode on API 18 or later can make
        // scanning possible.
        if (wifiManager.isWifiEnabled()) {
            available = true;
        } else {
            if (isScanAlwaysFeatureSupported()) {
                available = wifiManager.isScanAlwaysAvailable();
            } else {
                available = false;
            }
        }
        return available;
    }

    public boolean sendWifiScanRequest() {
        boolean result;

        // Short-circuit evaluation means startScan is called only when scanning is available.
        if (isWifiScanAvailable() && ((WifiManager) p2mApi().getContext().getSystemService(
                Context.WIFI_SERVICE)).startScan()) {
            result = true;
        } else {
            // On any failure the user may be asked for scan-always with no rule to resume (-1).
            if (isScanAlwaysFeatureSupported()) {
                askUserToAllowScanAlways(-1);
            }
            result = false;
        }

        return result;
    }

    public void wifiScanPerformed(int instanceId, long scanTime) {
        // Listeners are notified of the new last scan time only when it was saved.
        if (!p2mApi().writeToStorage(RULE_OBJECT_ID, instanceId,
                RESOURCE_LAST_SCAN_TIME_ID, new P2MValue(new Date(scanTime)))) {
            pluginLog().e(LOG_TAG, "Could not save Last scan time. Instance ID: " + instanceId);
        } else {
            p2mApi().getObjectCore().asyncResourceChange(RULE_OBJECT_ID, instanceId,
                    RESOURCE_LAST_SCAN_TIME_ID);
        }
    }

    public void wifiRuleStateChanged(WifiRule wifiRule) {
        pluginLog().i(LOG_TAG, "Rule state changed: " + wifiRule);

        int instanceId = wifiRule.getInstanceId();
        boolean isInRange = wifiRule.isVisible();

        // The new status is saved first; if that fails, no notification, network record or command
        // runs.
        if (!p2mApi()
                .writeToStorage(RULE_OBJECT_ID, instanceId, RESOURCE_STATUS_ID,
                        new P2MValue(toStatusCode(isInRange)))) {
            pluginLog().e(LOG_TAG, "Could not save new status");
        } else {
            p2mApi().getObjectCore().asyncResourceChange(RULE_OBJECT_ID, instanceId, RESOURCE_STATUS_ID);

            RuleState state = isInRange ? RuleState.RULE_ACTIVATED : RuleState.RULE_DEACTIVATED;
            rulePluginApi.ruleStateChanged(instanceId, state);

            // The recorded signal uses the status codes: 0 when in range, 1 when out of range.
            int signalLevel = isInRange ? 0 : 1;
            appendNetwork(new NetworkEntry(wifiRule.getSsid(), signalLevel, new Date()));

            // Connect trigger applies on entering range, disconnect trigger on leaving it; the
            // command runs only when that trigger is set.
            if (isInRange ? wifiRule.isConnectTrigger()
                    : wifiRule.isDisconnectTrigger()) {
                P2MValue commandUri = p2mApi().readFromStorage(RULE_OBJECT_ID, instanceId,
                        RESOURCE_COMMAND_URI_ID);
                // An empty or missing command URI means no action to execute.
                if (!commandUri.getOrElse("").isEmpty()) {
                    String uriString = commandUri.asString();
                    pluginLog().d(LOG_TAG, "Triggering action: " + uriString);
                    P2MUri p2mUri = P2MUri.fromString(uriString);
                    P2MError result = p2mApi().getObjectCore().executeUri(p2mUri, null);
                    if (!result.isSuccess()) {
                        pluginLog().w(LOG_TAG, "Execute returned: " + result);
                    }
                }
            }
        }
    }

    public void scheduleRestartWifiRuleService(long millisToRestart) {
        // Negative delays throw IllegalArgumentException; zero schedules an immediate restart.
        if (millisToRestart < 0) {
            throw new IllegalArgumentException();
        }

        long restartTime = System.currentTimeMillis() + millisToRestart;
        Context context = p2mApi().getContext();
        Intent intent = p2mApi().getPluginServiceIntent(
                "com.dallenia.p2m.plugin.rule_network.ACTION_RESTART");
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier restart intent, so only the
        // latest schedule applies.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarms = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);

        // RTC alarms use wall-clock time and don't wake the device, so the restart may run late
        // while it sleeps.
        alarms.set(AlarmManager.RTC, restartTime, pendingIntent);

        pluginLog().d(LOG_TAG, "WiFi Rule Service restart scheduled to "
                + new Date(restartTime));
    }

    // ================ Scan notifications handling ================

    private void startRestartService() {
        Intent intent = p2mApi().getPluginServiceIntent(
                "com.dallenia.p2m.plugin.rule_network.ACTION_RESTART");
        // Failure is only logged; callers get no result.
        if (p2mApi().getContext().startService(intent) == null) {
            pluginLog().e(LOG_TAG, "Failed to start service. Intent: " + intent);
        }
    }

    private void startStopService() {
        Intent intent = p2mApi().getPluginServiceIntent(
                "com.dallenia.p2m.plugin.rule_network.ACTION_STOP");
        // The result of startService is not checked here.
        p2mApi().getContext().startService(intent);
    }

    /**
     * Service lifecycle callbacks persist the running flag read by isScanServiceRunning.
     */
    public void wifiRuleServiceCreated() {
        saveScanServiceState(true);
    }

    public void wifiRuleServiceDestroyed() {
        saveScanServiceState(false);
    }

    private boolean isScanServiceRunning() {
        P2MValue serviceState = p2mApi().readFromStorage(RULE_OBJECT_ID, SCAN_SERVICE_STATE_KEY,
                P2MValueType.forSingle(P2MType.BOOLEAN));
        // With no stored state the service counts as running, so wifiBecameEnabled won't restart
        // it and wifiBecameDisabled will send a stop.
        return serviceState.isEmpty() ? true : serviceState.asBoolean();
    }

    private void saveScanServiceState(boolean running) {
        if (!p2mApi().writeToStorage(RULE_OBJECT_ID, SCAN_SERVICE_STATE_KEY,
                new P2MValue(running))) {
            pluginLog().w(LOG_TAG, "Could not save Wifi Rule Servie state");
        }
    }

    // ================ Android Scan always handling ================

    public static boolean isScanAlwaysFeatureSupported() {
        // Scan-always mode is available from API 18 (JELLY_BEAN_MR2).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private long getLastScanAskTime() {
        P2MValue lastScanAskTime = p2mApi().readFromStorage(RULE_OBJECT_ID, LAST_SCAN_ASKED_KEY,
                P2MValueType.forSingle(P2MType.TIME));
        // Returns 0 when the user has never been asked.
        return lastScanAskTime.isEmpty() ? 0 : lastScanAskTime.asDate().getTime();
    }

    private boolean saveLastScanAskTime(long time) {
        return p2mApi().writeToStorage(RULE_OBJECT_ID, LAST_SCAN_ASKED_KEY,
                new P2MValue(new Date(time)));
    }

    private void askUserToAllowScanAlways(int instanceId) {
        long now = System.currentTimeMillis();
        long lastAskTime = getLastScanAskTime();

        pluginLog().e(LOG_TAG, "askUserToAllowScanAlwaysFeature");

        // Example: asked at time T, the next prompt is allowed only at T + 43,200,000 ms; 0 always
        // allows asking.
        if (lastAskTime == 0 || now >= lastAskTime + SCAN_ALWAYS_ASK_INTERVAL_MS) {
            Intent intent = p2mApi().getPluginActivityIntent(
                    "com.dallenia.p2m.plugin.rule_network.activity.RuleActivity.ACTION");
            intent.putExtra(
                    "com.dallenia.p2m.plugin.rule_network.activity.RuleActivity.EXTRA_INSTANCE_ID",
                    instanceId);
            // The instance id, possibly -1, travels with the activity intent so
            // userAllowedScanAlways can resume that rule.
            p2mApi().startQueuedPluginActivity(intent, new String[]{
                    "com.dallenia.p2m.plugin.rule_network.activity.RuleActivity.EXTRA_INSTANCE_ID"});

            // The ask time is saved once the activity is queued, which starts the 12-hour wait.
            saveLastScanAskTime(now);
        }
    }

    public void userAllowedScanAlways(int origInstanceId) {
        // -1 means the prompt wasn't tied to a rule, so there is nothing to resume.
        if (origInstanceId != -1) {
            P2MObjInstanceValue instanceValue = p2mApi().readFromStorage(RULE_OBJECT_ID,
                    origInstanceId);
            if (instanceValue != null && !instanceValue.resources.isEmpty()) {
                WifiRule wifiRule = parseWifiRule(origInstanceId, instanceValue);
                // A rule that no longer parses is disabled rather than left enabled without a
                // running scan.
                if (wifiRule == null) {
                    pluginLog().d(LOG_TAG, "Could not parse, disabling WiFi rule.");
                    setInstanceEnabled(origInstanceId, false);
                    return;
                }

                // Reports the rule as deactivated before the scan service starts and determines
                // its real state.
                rulePluginApi.ruleStateChanged(origInstanceId, RuleState.RULE_DEACTIVATED);

                if (!startAddRuleService(wifiRule).isSuccess()) {
                    pluginLog().w(LOG_TAG, "Could not enable rule " + origInstanceId);
                }
            } else {
                pluginLog().w(LOG_TAG, "Could not read instance " + origInstanceId);
            }
        }
    }

}
