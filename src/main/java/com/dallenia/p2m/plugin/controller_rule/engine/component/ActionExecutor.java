package com.dallenia.p2m.plugin.controller_rule.engine.component;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.Action;

/**
 * Responsible for executing actions.
 */
public interface ActionExecutor {
    /**
     * Execute an action based on its URI.
     *
     * @param action the action to execute
     * @param event the event in which this action is executed
     */
    void execute(Action action, String event);

    /**
     * Whether an action with the given URI can be executed or not.
     * @param uri the URI of the action
     * @return true if the action can be executed, otherwise false.
     */
    boolean canExecute(P2MUri uri);
}
