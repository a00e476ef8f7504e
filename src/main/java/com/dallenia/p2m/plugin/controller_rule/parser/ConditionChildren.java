/*
 * Adapts WorkflowParser to ConditionGraph, so cycle detection walks condition instances through
 * the same stored child ids the parser reads.
 */
package com.dallenia.p2m.plugin.controller_rule.parser;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Get child conditions id for each condition.
 */
class ConditionChildren implements ConditionGraph {

  final WorkflowParser parser;

  ConditionChildren(WorkflowParser parser) {
    this.parser = parser;
  }

  @Override
  public Set<Integer> getChildren(int id) {
    ConditionMode mode = parser.readMode(id);
    if (mode == ConditionMode.SINGLE) {
      return Collections.emptySet();
    }
    // Copying into a LinkedHashSet drops duplicate ids but keeps their stored order.
    return new LinkedHashSet<>(parser.readConditionIds(id));
  }
}
