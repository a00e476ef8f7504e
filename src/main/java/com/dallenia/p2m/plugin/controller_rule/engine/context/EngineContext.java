/*
 * Declares the getters through which engine code reaches its action executor, scheduler, rule
 * registry, status reporter and log; EngineEnvironment builds each once, so every call returns the
 * same instance.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.context;

import com.dallenia.p2m.plugin.controller_rule.engine.component.ActionExecutor;
import com.dallenia.p2m.plugin.controller_rule.engine.component.RuleRegistry;
import com.dallenia.p2m.plugin.controller_rule.engine.component.Scheduler;
import com.dallenia.p2m.plugin.controller_rule.engine.component.StatusReporter;
import com.dallenia.p2m.plugin.framework.IPluginLog;

/**
 * Single access point for every collaborator the rule controller engine works with.
 */
public interface EngineContext {
    ActionExecutor getActionExecutor();
    Scheduler getScheduler();
    RuleRegistry getRegistry();
    StatusReporter getStatusReporter();
    IPluginLog getLog();
}
