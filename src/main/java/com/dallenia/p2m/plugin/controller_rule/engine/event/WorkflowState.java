/*
 * The two states a workflow event can report: enabled or disabled.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.event;

public enum WorkflowState {

  ENABLED, DISABLED
}
