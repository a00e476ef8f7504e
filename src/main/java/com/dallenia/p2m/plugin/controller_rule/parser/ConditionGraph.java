package com.dallenia.p2m.plugin.controller_rule.parser;

import java.util.Set;

/**
 * Simple interface to provide information about directed graph representing
 * trigger conditions.
 */
public interface ConditionGraph {

  /**
   * @param key identifier of vertex which children are requested
   * @return set of neighbours identifiers. Empty set for leaf node but never null.
   */
  Set<Integer> getChildren(int key);
}
