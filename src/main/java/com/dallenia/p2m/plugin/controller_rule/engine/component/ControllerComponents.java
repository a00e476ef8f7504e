package com.dallenia.p2m.plugin.controller_rule.engine.component;

import com.dallenia.p2m.plugin.framework.IPluginLog;

/**
 * Single access point for every collaborator the rule controller engine works with.
 */
public interface ControllerComponents {
    ActionExecutor getActionExecutor();
    Scheduler getScheduler();
    RuleRegistry getRegistry();
    StatusReporter getStatusReporter();
    IPluginLog getLog();
}
