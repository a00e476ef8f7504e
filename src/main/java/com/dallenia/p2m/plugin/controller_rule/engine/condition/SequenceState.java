package com.dallenia.p2m.plugin.controller_rule.engine.condition;

/**
 * Serialized with writeObject, so renaming a constant breaks reading stored sequences.
 */
enum SequenceState {

  /**
   * Sequence is waiting for the current condition to be triggered.
   */
  CONDITION,

  /**
   * Sequence has satisfied the current condition, but is waiting for it to turn off.
   */
  WAITING_OFF,

  /**
   * Sequence has a condition that has turned off, but the next condition hasn't yet
   * been triggered, and the Dwell time hasn't been exceeded.
   */
  WAITING_ON,

}
