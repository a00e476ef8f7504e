package com.dallenia.p2m.plugin.controller_rule.engine.component;

import com.dallenia.p2m.plugin.controller_rule.engine.WorkflowNotification;

/**
 * Publishes the engine status; a false return means the write did not take effect.
 */
public interface StatusReporter {
    /**
     * Report the current status.
     *
     * @param status the current status
     * @return true if the value was written successfully
     */
    boolean report(WorkflowNotification status);
}
