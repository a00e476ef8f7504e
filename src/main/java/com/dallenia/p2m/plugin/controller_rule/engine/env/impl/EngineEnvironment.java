/*
 * Builds the engine's four components once from the platform API and returns the same instances
 * from every getter, so the registry's counts and the scheduler's alarm are shared by everything
 * holding this context. Nothing is created lazily, so the object core, the Android context, the
 * rule plugins and the pending intent must be available at construction.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.env.impl;

import android.app.PendingIntent;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.plugin.controller_rule.engine.component.ActionExecutor;
import com.dallenia.p2m.plugin.controller_rule.engine.component.RuleRegistry;
import com.dallenia.p2m.plugin.controller_rule.engine.component.Scheduler;
import com.dallenia.p2m.plugin.controller_rule.engine.component.StatusReporter;
import com.dallenia.p2m.plugin.controller_rule.engine.component.impl.ActionExecutorImpl;
import com.dallenia.p2m.plugin.controller_rule.engine.component.impl.AlarmScheduler;
import com.dallenia.p2m.plugin.controller_rule.engine.component.impl.RuleRegistryImpl;
import com.dallenia.p2m.plugin.controller_rule.engine.component.impl.StatusReporterImpl;
import com.dallenia.p2m.plugin.controller_rule.engine.context.EngineContext;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.IPluginLog;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;

import java.util.Set;

public final class EngineEnvironment implements EngineContext {

    private final ActionExecutor actionExecutor;
    private final Scheduler scheduler;
    private final RuleRegistry registry;
    private final StatusReporter statusReporter;
    private final IPluginLog log;

    public EngineEnvironment(IP2MApi api,
                                    IPluginLog log,
                                    Set<IRulePluginAPI> rulePluginApis,
                                    IP2MObject ruleEngineObject,
                                    PendingIntent pendingIntent)
    {
        // The log is stored first because the executor and registry are given this.log, which
        // would still be null if it were assigned later.
        this.log = log;
        actionExecutor = new ActionExecutorImpl(api.getObjectCore(), this.log);
        scheduler = new AlarmScheduler(api.getContext(), pendingIntent);
        // The reporter writes its status through ruleEngineObject and signals the change through
        // the api's object core.
        statusReporter = new StatusReporterImpl(api, ruleEngineObject);
        // The registry copies rulePluginApis into its own map by rule id here, so plugins added to
        // the set later are not seen.
        registry = new RuleRegistryImpl(rulePluginApis, this.log);
    }

    @Override
    public ActionExecutor getActionExecutor() {
        return actionExecutor;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public RuleRegistry getRegistry() {
        return registry;
    }

    @Override
    public StatusReporter getStatusReporter() {
        return statusReporter;
    }

    @Override
    public IPluginLog getLog() {
        return log;
    }
}
