/*
 * Visitor callbacks with one overload for each concrete event class.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.event;

public interface EventVisitor {

  void visit(TimerTriggeredEvent ev);

  void visit(WorkflowStateChangedEvent ev);

  void visit(RuleStateChangedEvent ev);
}
