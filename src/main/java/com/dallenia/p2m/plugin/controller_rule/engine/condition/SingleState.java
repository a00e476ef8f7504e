package com.dallenia.p2m.plugin.controller_rule.engine.condition;

/**
 * Serialized with writeObject, so renaming a constant breaks reading stored conditions.
 */
enum SingleState {

  /**
   * The rule of the condition is disabled.
   */
  DISABLED,

  /**
   * The rule of the condition is deactivated.
   */
  INACTIVE,

  /**
   * The rule of the condition is activated, but not yet for the dwell time.
   */
  ACTIVE,

  /**
   * The condition has been satisfied, the rule has been activated for the dwell time.
   */
  COMPLETED,

}
