/*
 * Defines object 32 of application rules and ties it to one AppRuleWatcher. enableRuleAt and
 * disableRule turn instances into watcher records, while the storage helpers keep each instance's
 * Status ordinal and the last active instance id. onInitFinished dereferences object, so it relies
 * on getObjects having built it first, which the framework's order in AbstractPlugin provides. The
 * same watcher is returned as the plugin's receiver, so alarm broadcasts reach the records it
 * holds.
 */
package com.dallenia.p2m.plugin.rule_app;

import android.os.Build;
import android.text.TextUtils;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_app.beans.AppRule;
import com.dallenia.p2m.plugin.rule_app.event.AppEvent;
import com.dallenia.p2m.plugin.rule_app.usage.UsageHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rule plugin that is active while the application named by a rule instance is in the
 * foreground. Object 32 holds the rules:
 *
 * <table border="1">
 *   <tr><td>ST</td><td>Resource ID</td><td>Resource Description</td></tr>
 *   <tr><td>RW</td><td>0</td><td>Package name</td></tr>
 *   <tr><td>RW</td><td>1</td><td>Command URI, run when the rule becomes active</td></tr>
 *   <tr><td>RW</td><td>2</td><td>Scan interval in seconds (at least 1)</td></tr>
 *   <tr><td>E</td><td>3</td><td>Enable</td></tr>
 *   <tr><td>E</td><td>4</td><td>Disable</td></tr>
 *   <tr><td>R</td><td>5</td><td>Status (0 DISABLED, 1 ENABLED)</td></tr>
 * </table>
 *
 * At most one instance is active; its id is kept under a storage key (-1 when none is).
 */
public final class RuleAppPlugin extends AbstractPlugin {

    /**
     * Log tag shared with AppRuleWatcher.
     */
    static final String TAG = "RuleApp";

    /**
     * Object id used for every storage call here, both per-instance resources and the last active
     * rule key.
     */
    static final int OBJECT_ID = 32;
    static final int RESOURCE_PACKAGE_ID = 0;
    static final int RESOURCE_COMMAND_URI_ID = 1;
    static final int RESOURCE_SCAN_INTERVAL_ID = 2;
    static final int RESOURCE_ENABLE_ID = 3;
    static final int RESOURCE_DISABLE_ID = 4;
    static final int RESOURCE_STATUS_ID = 5;

    /**
     * Seconds; used when the interval resource is missing, unset or below 1, then multiplied by
     * 1000 in readRule.
     */
    private static final int DEFAULT_SCAN_INTERVAL = 60;
    /**
     * Lives in the key-value storage of object 32, beside the instance table.
     */
    private static final String LAST_ACTIVE_RULE_KEY = "LAST_ACTIVE_RULE";

    /**
     * Built lazily by getObjects and reused afterwards, so the core always gets the same object;
     * null until then.
     */
    private IP2MObject object;
    /**
     * Created with the plugin, so it already exists when onRegisterPluginAPI registers it, which
     * the framework calls before init.
     */
    final AbstractRulePluginAPI rulePluginApi = new AppRulePluginApi(this);
    /**
     * One watcher for the plugin's life: getPluginReceiver returns it, so alarm broadcasts reach
     * the records that enable, disable and restore fill.
     */
    private final AppRuleWatcher watcher = new AppRuleWatcher(this, new RuleEventListenerImpl(this));

    @Override
    public List<IP2MObject> getObjects() {
        // p2mApi() is read here, so this relies on init having run first, as the framework's order
        // provides.
        if (object == null) {
            // Package name and Status are given the storage API, the URI and interval resources
            // take callback objects, and Enable and Disable are executables of type NONE.
            List<IP2MResource> resources = Arrays.asList(
                    P2MResourceFactory.createReadWriteStoredResource(RESOURCE_PACKAGE_ID, "Package name", P2MType.STRING, p2mApi()),
                    P2MResourceFactory.createReadWriteResource(RESOURCE_COMMAND_URI_ID, "Command URI", P2MType.STRING, false, new RuleUriResource(this)),
                    P2MResourceFactory.createReadWriteResource(RESOURCE_SCAN_INTERVAL_ID, "Scan interval", P2MType.INTEGER, false, new RuleIntegerResource(this)),
                    P2MResourceFactory.createExecutableResource(RESOURCE_ENABLE_ID, "Enable", P2MType.NONE, new EnableRuleOperations(this)),
                    P2MResourceFactory.createExecutableResource(RESOURCE_DISABLE_ID, "Disable", P2MType.NONE, new DisableRuleOperations(this)),
                    P2MResourceFactory.createReadOnlyStoredResource(RESOURCE_STATUS_ID, "Status", P2MType.INTEGER, p2mApi())
            );
            object = P2MMutableObjectFactory.createStoredObject(OBJECT_ID, "Application Rule", resources, p2mApi());
        }
        return Collections.singletonList(object);
    }

    @Override
    public void onInitFinished(boolean isFirstInit) {
        // Enabled rules are watched again in every new process.
        for (int instanceId : object.getOperations().getInstances()) {
            // readRule returns null for an instance without a package name, so such an instance is
            // skipped even if its Status says enabled.
            AppRule rule = readRule(instanceId);
            // A missing Status reads as DISABLED (ordinal 0); only ordinal 1 restores, and restore
            // does not call the listener, so no enable event is repeated.
            if (rule != null && p2mApi().readFromStorage(OBJECT_ID, instanceId, RESOURCE_STATUS_ID)
                    .getOrElse(Status.DISABLED.ordinal()) == Status.ENABLED.ordinal()) {
                watcher.restore(rule);
            }
        }
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
        registry.registerPluginAPI(IRulePluginAPI.class, rulePluginApi);
    }

    /**
     * Starts watching the foreground application for the instance. Without usage access the rule
     * is enabled all the same, and UsageAccessActivity asks the user for it.
     */
    static P2MError enableRuleAt(RuleAppPlugin plugin, int instanceId) {
        // Fails with 404 before any side effect when the instance or its package name is missing.
        AppRule rule = plugin.readRule(instanceId);
        if (rule == null) {
            return P2MError.P2M_404_NOT_FOUND;
        }
        // Usage events exist only from Lollipop; below it no prompt is shown and the watcher's
        // foregroundApp answers null, so the rule is watched but never enters or leaves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !UsageHelper.hasUsageAccess(plugin.p2mApi().getContext())) {
            plugin.p2mApi().startQueuedPluginActivity(
                    plugin.p2mApi().getPluginActivityIntent(UsageAccessActivity.ACTIVITY_START), null);
        }
        // Replaces any record under the same instance, calls the listener's onInstanceEnabled and
        // reschedules the alarm.
        plugin.watcher.enable(rule);
        return P2MError.P2M_204_CHANGED;
    }

    /**
     * Stops watching the instance; an active rule is deactivated first.
     */
    P2MError disableRule(int instanceId) {
        // Returns 204 even for an instance never watched; the watcher then only reports
        // onInstanceDisabled.
        watcher.disable(instanceId);
        return P2MError.P2M_204_CHANGED;
    }

    /**
     * The rule stored at the instance, or null when the instance or its package name is missing.
     */
    private AppRule readRule(int instanceId) {
        // A null value and one with no resources both count as a missing instance.
        P2MObjInstanceValue value = p2mApi().readFromStorage(OBJECT_ID, instanceId);
        if (value == null || value.resources.isEmpty()) {
            pluginLog().w(TAG, "Could not read instance " + instanceId);
            return null;
        }
        P2MValue packageName = value.resources.get(RESOURCE_PACKAGE_ID);
        // An unset or empty package name makes the rule unusable, because the watcher compares it
        // with the package that moved to the foreground.
        if (packageName == null || TextUtils.isEmpty(packageName.getOrElse(""))) {
            pluginLog().w(TAG, "No package name at instance " + instanceId);
            return null;
        }
        P2MValue commandUri = value.resources.get(RESOURCE_COMMAND_URI_ID);
        P2MValue interval = value.resources.get(RESOURCE_SCAN_INTERVAL_ID);
        // Example: a stored 30 gives 30000 ms; 0 or -5 gives 60000 ms, as does a missing interval
        // resource.
        int seconds = interval == null ? DEFAULT_SCAN_INTERVAL : interval.getOrElse(DEFAULT_SCAN_INTERVAL);
        // An instance created with an interval below 1 is scanned at the default interval.
        return new AppRule(instanceId, packageName.asString(),
                commandUri == null ? null : commandUri.getOrElse((String) null),
                (seconds < 1 ? DEFAULT_SCAN_INTERVAL : seconds) * 1000);
    }

    /**
     * Falls back to -1 when the key holds no value.
     */
    int readLastActiveRule() {
        return p2mApi().readFromStorage(OBJECT_ID, LAST_ACTIVE_RULE_KEY,
                P2MValueType.forSingle(P2MType.INTEGER)).getOrElse(-1);
    }

    void saveLastActiveRule(int instanceId) {
        // A failed write is only logged; the caller cannot tell it failed.
        if (!p2mApi().writeToStorage(OBJECT_ID, LAST_ACTIVE_RULE_KEY, new P2MValue(instanceId))) {
            pluginLog().e(TAG, "Could not save the active rule " + instanceId);
        }
    }

    void setRuleStatus(int instanceId, Status status) {
        // Stores the ordinal, the form onInitFinished compares against when the process starts
        // again.
        if (!p2mApi().writeToStorage(OBJECT_ID, instanceId, RESOURCE_STATUS_ID, new P2MValue(status.ordinal()))) {
            pluginLog().e(TAG, "Could not write status " + status + " of instance " + instanceId);
        }
    }

    /**
     * Events only go to the plugin log, at info level, through their toString.
     */
    void appendAppEvent(AppEvent event) {
        pluginLog().i(TAG, event.toString());
    }

    @Override
    public PluginRegistry getRegistry() {
        // The watcher's alarm broadcast carries ACTION_CHECK, so it is registered here for the
        // framework to route it back to this plugin's receiver.
        PluginRegistry registry = new PluginRegistry().withReceiver(AppRuleWatcher.ACTION_CHECK);
        // Registered so the action that enableRuleAt queues for the usage access prompt is routed
        // to this plugin.
        registry.activities.add(UsageAccessActivity.ACTIVITY_START);
        return registry;
    }

    @Override
    public IGenericActivity<RuleAppPlugin> getPluginActivity() {
        // A new activity object on every call, unlike the single watcher.
        return new UsageAccessActivity(this);
    }

    @Override
    public IGenericReceiver<RuleAppPlugin> getPluginReceiver() {
        return watcher;
    }

    @Override
    public IGenericService<? extends AbstractPlugin> getPluginService() {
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
        return "Application Rule";
    }

    @Override
    public String pluginVersion() {
        return "1.0.0";
    }

    /**
     * Stored as the ordinal in the Status resource: DISABLED 0, ENABLED 1.
     */
    enum Status {
        /**
         * Ordinals are what storage holds, so reordering these constants would change the meaning
         * of every stored Status.
         */
        DISABLED,
        ENABLED
    }
}
