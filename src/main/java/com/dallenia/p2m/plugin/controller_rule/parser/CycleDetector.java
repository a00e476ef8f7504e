package com.dallenia.p2m.plugin.controller_rule.parser;

import java.util.HashSet;
import java.util.Set;

public final class CycleDetector {

  private final ConditionGraph provider;

  public CycleDetector(ConditionGraph provider) {
    this.provider = provider;
  }

  /**
   * @param start identifier of vertex to start searching from
   * @return identifier of vertex that causes cycle or null if not found whole graph
   * is acyclic
   */
  public Integer findCycle(int start) {
    // Only vertices reachable from start are searched.
    return findCycleFrom(start, new HashSet<Integer>(), new HashSet<Integer>());
  }

  /**
   * Depth-first search. visited spans the whole search, so a shared sub-condition is expanded
   * once. path holds only the current chain, so a child already on path closes a cycle.
   */
  private Integer findCycleFrom(int i, Set<Integer> visited, Set<Integer> path) {
    visited.add(i);
    Set<Integer> children = provider.getChildren(i);
    // A leaf cannot lead back, so it is never added to path.
    if (children.isEmpty()) { // leaf node
      return null;
    }
    path.add(i); // save to current path
    for (int c : children) {
      // A condition listing itself as a child is a cycle of length one.
      if (i == c) {
        return c;
      }
      if (path.contains(c)) {
        // current path contains child -> cycle
        return c;
      }
      // A visited node that is off the current path was fully explored without finding a cycle, so
      // it is skipped.
      if (visited.contains(c)) {
        continue;
      }
      Integer out = findCycleFrom(c, visited, path);
      if (out != null) {
        return out;
      }
    }
    // remove from current path, we are going to one level up in tree.
    path.remove(i);
    return null;
  }

}
