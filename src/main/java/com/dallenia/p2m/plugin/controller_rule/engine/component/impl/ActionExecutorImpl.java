/*
 * Runs a rule action through an executor plugin registered for the action URI's object id, or
 * through the core when no plugin is registered, and turns any failed result into an error.
 * canExecute refuses object id 35 and accepts every other URI.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.component.impl;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.IP2MExecutorPluginAPI;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.component.ActionExecutor;
import com.dallenia.p2m.plugin.controller_rule.engine.Action;
import com.dallenia.p2m.plugin.framework.IPluginLog;
import com.dallenia.p2m.util.Objects;

public final class ActionExecutorImpl implements ActionExecutor {

    private final ICore core;
    private final IPluginLog log;

    public ActionExecutorImpl(ICore core, IPluginLog log) {
        this.core = Objects.requireNonNull(core);
        this.log = log;
    }

    @Override
    public void execute(Action action, String event) {
        P2MError result;
        // A null API means no plugin claims this object id, so the core executes the URI itself,
        // without the event name.
        IP2MExecutorPluginAPI api = core.getExecutorPluginAPI(action.getUri().getObjectId());
        if (api != null) {
            try {
                result = api.onExec(action.getUri(), action.getValue(), event);
            } catch (Exception e) {
                result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
                log.e("RuleController", "Executing plugin API failed due to exception ", e);
            }
        } else {
            result = core.executeUri(action.getUri(), action.getValue());
        }
        if (!result.isSuccess()) {
            throw new InternalError("Could not execute action, error: " + result + ", uri: " + action.getUri() + ", payload: " + action.getValue());
        }
    }

    @Override
    public boolean canExecute(P2MUri uri) {
        return uri.getObjectId() != 35;
    }
}
