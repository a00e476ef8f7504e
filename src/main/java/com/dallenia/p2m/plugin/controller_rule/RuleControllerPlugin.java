/*
 * Builds the three objects, starts the rule engine and feeds each trigger into it: rule observer
 * callbacks, the alarm broadcast and Start/Stop execution each post one event stamped with the
 * current time, then call processEvents before returning. Engine state lives in
 * rule_controller.bin under the app files directory and is restored on every start except the
 * first run. Whether a workflow is enabled is asked of the engine, not of storage, and that answer
 * drives the Start/Stop checks, the Enabled resource, instance reads and the delete guard.
 */
package com.dallenia.p2m.plugin.controller_rule;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.core.IP2MExecutorPluginAPI;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.controller_rule.engine.Workflow;
import com.dallenia.p2m.plugin.controller_rule.engine.RuleController;
import com.dallenia.p2m.plugin.controller_rule.engine.env.impl.EngineEnvironment;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.WorkflowState;
import com.dallenia.p2m.plugin.controller_rule.engine.event.WorkflowStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.parser.WorkflowParseException;
import com.dallenia.p2m.plugin.controller_rule.parser.WorkflowParser;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.rule_api.IRuleObserver;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Exposes objects 35, 36 and 37. Enabled rule workflows run in a RuleController, driven by rule
 * state changes, alarms and Start/Stop requests.
 */
public final class RuleControllerPlugin extends AbstractPlugin implements IRuleObserver {
    public static final String TAG = "RuleController";

    /**
     * Created in onInit; every method that reaches the engine needs onInit to have run first.
     */
    private RuleController engine;

    /**
     * Registered in onRegisterPluginAPI so the core can run Start and Stop on object 35 with a
     * sender.
     */
    private final IP2MExecutorPluginAPI executorApi = new RuleControllerExecutor(this);

    /**
     * Ordered 35, 36, 37 as assembled in onInit.
     */
    private List<IP2MObject> objects;

    @Override
    protected void onInit(boolean firstRun) {
        super.onInit(firstRun);
        // Built first because the same data object is both exposed through getObjects and handed
        // to the engine environment.
        final IP2MObject data = createDataObject();
        objects = Arrays.asList(createRuleObject(), createConditionObject(), data);
        // This plugin becomes an observer of every rule API found, and the same set is passed to
        // the engine environment.
        Set<IRulePluginAPI> ruleApis = p2mApi().getObjectCore().getPluginAPI(IRulePluginAPI.class);
        registerObservers(ruleApis);
        EngineEnvironment engineEnvironment = new EngineEnvironment(
                p2mApi(), pluginLog(), ruleApis, data, createAlarmIntent());
        engine = new RuleController(engineEnvironment);
        engine.setStateFile(new File(p2mApi().getContext().getFilesDir(), "rule_controller.bin"));
        // On a first run nothing is restored; otherwise saved state is restored before the engine
        // is set running.
        if(!firstRun)
            engine.restore();
        engine.setRunning(true);
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
        registry.registerPluginAPI(IP2MExecutorPluginAPI.class, executorApi);
    }

    @Override
    public void ruleStateChanged(int objectId, int instanceId, RuleState newState) {
        // One timestamp serves both the log line and the event, so they agree.
        final long now = now();
        pluginLog().d(TAG, "ruleStateChanged, objectId: " + objectId + ", instanceId: "
            + instanceId + ", newState: " + newState + ", eventTime: "
            + new Date(now).toString());
        // The URI carries only object and instance, no resource.
        engine.postEvent(new RuleStateChangedEvent(new P2MUri(objectId, instanceId), newState, now));
        engine.processEvents();
    }

    /**
     * Called from RuleAlarmReceiver when the alarm broadcast arrives.
     */
    public void fireTimerEvent() {
        final long now = now();
        engine.postEvent(new TimerTriggeredEvent(now));
        engine.processEvents();
    }

    final P2MError enableWorkflow(int instanceId, String sender) {
        final long now = now();
        // RuleStartOperations and RuleStopOperations always pass null here, while the executor
        // forwards the caller's sender.
        final boolean serverTriggered = sender == null;
        final P2MError result;
        // An already enabled workflow returns 203 without being parsed again.
        if(isEnabled(instanceId))
            result = P2MError.P2M_203_NOT_MODIFIED;
        else {
            // A fresh caching reader per call, so values cached while parsing one instance are
            // never reused for another.
            CachedValueReader values = new CachedValueReader(this);
            WorkflowParser parser = new WorkflowParser(values);
            Workflow workflow;
            try {
                workflow = parser.parse(instanceId);
                values.clearCache();
            }
            catch(WorkflowParseException exc) {
                pluginLog().w(TAG, "Could not parse workflow (wrong format)", exc);
                return P2MError.P2M_402_BAD_OPTION;
            }
            catch(Throwable exc) {
                pluginLog().e(TAG, "Could not parse workflow (internal error)", exc);
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
            // The workflow is added before its ENABLED event is posted and processed.
            engine.addWorkflow(workflow);
            engine.postEvent(new WorkflowStateChangedEvent(instanceId, WorkflowState.ENABLED, now, serverTriggered));
            engine.processEvents();
            result = P2MError.P2M_204_CHANGED;
        }
        return result;
    }

    final P2MError disableWorkflow(int instanceId, String sender) {
        final long now = now();
        final boolean serverTriggered = sender == null;
        final P2MError result;
        // A workflow that is not enabled gives 203 and nothing changes.
        if(!isEnabled(instanceId))
            result = P2MError.P2M_203_NOT_MODIFIED;
        else {
            // Reverse of enabling: the DISABLED event is posted while the workflow is still in the
            // engine, then the workflow is removed, then events are processed.
            engine.postEvent(new WorkflowStateChangedEvent(instanceId, WorkflowState.DISABLED, now, serverTriggered));
            engine.removeWorkflow(instanceId);
            engine.processEvents();
            result = P2MError.P2M_204_CHANGED;
        }
        return result;
    }

    boolean isEnabled(int instanceId) {
        return engine.isWorkflowEnabled(instanceId);
    }

    private void registerObservers(Set<IRulePluginAPI> apis) {
        for(IRulePluginAPI ruleApi : apis) {
            ruleApi.registerObserver(this);
            pluginLog().d(TAG, "Registered observer to rule " + ruleApi.getRuleId());
        }
    }

    /**
     * Broadcast for the plugin receiver with action ACTION_TRIGGER_ALARM_EVENT and request code
     * 1000; FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating this
     * one, which is handed to the engine environment.
     */
    private PendingIntent createAlarmIntent() {
        final Context context = p2mApi().getContext();
        final Intent intent = p2mApi().getPluginBroadcastIntent(RuleAlarmReceiver.ACTION_TRIGGER_ALARM_EVENT);
        return PendingIntent.getBroadcast(context, RuleAlarmReceiver.ALARM_REQUEST_CODE,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Object 35: stored condition and execute-URI lists, Start and Stop executables bound to
     * enableWorkflow and disableWorkflow, and Enabled, a read-only value computed from the engine
     * rather than stored. Instance handling goes through RuleInstanceOperations.
     */
    private IP2MObject createRuleObject() {
        final List resources = new ArrayList<>();

        resources.add(P2MResourceFactory.createReadWriteStoredResource(0, "Condition",
                P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(1, "Execute URI ON",
                P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(2, "Execute URI OFF",
                P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createExecutableResource(3, "Start",
                P2MType.NONE, new RuleStartOperations(this)));
        resources.add(P2MResourceFactory.createExecutableResource(4, "Stop",
                P2MType.NONE, new RuleStopOperations(this)));
        resources.add(P2MResourceFactory.createReadOnlyResource(5, "Enabled",
                P2MType.BOOLEAN, new RuleEnabledOperations(this)));

        return P2MMutableObjectFactory.createObject(35, "Rule Controller",
                resources, p2mApi(), new RuleInstanceOperations(this));
    }

    /**
     * Object 36, with all six resources read-write and stored; CachedValueReader reads it during
     * parsing.
     */
    private IP2MObject createConditionObject() {
        final List resources = new ArrayList<>();

        resources.add(P2MResourceFactory.createReadWriteStoredResource(0, "Mode",
                P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredResource(1, "Target URI",
                P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredResource(2, "Dwell time",
                P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(3, "Period",
                P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(4, "Condition",
                P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredResource(5, "Count",
                P2MType.INTEGER, p2mApi()));

        return P2MMutableObjectFactory.createStoredObject(36, "Rule Controller Condition",
                resources, p2mApi());
    }

    /**
     * Object 37, with read-only stored resources; this object is passed to EngineEnvironment in
     * onInit.
     */
    private IP2MObject createDataObject() {
        final List resources = new ArrayList<>();

        resources.add(P2MResourceFactory.createReadOnlyStoredResource(0, "Sender ID",
                P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadOnlyStoredResource(1, "Status",
                P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createReadOnlyStoredMultiResource(2, "Conditions",
                P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createReadOnlyStoredResource(3, "Timestamp",
                P2MType.TIME, p2mApi()));

        return P2MImmutableObjectFactory.createStoredObject(37, "Rule Controller Data", resources, p2mApi());
    }

    @Override
    public List<IP2MObject> getObjects() {
        return objects;
    }

    @Override
    public PluginRegistry getRegistry() {
        // Declares the alarm action so the framework delivers it to the receiver from
        // getPluginReceiver.
        return new PluginRegistry()
                .withReceiver(RuleAlarmReceiver.ACTION_TRIGGER_ALARM_EVENT);
    }

    @Override
    public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver() {
        // A new receiver is created on each call.
        return new RuleAlarmReceiver(this);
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
        return "Rules Controller";
    }

    @Override
    public String pluginVersion() {
        return "2.2.1";
    }

}
