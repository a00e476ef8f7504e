package com.dallenia.p2m.plugin.rule_airplane_mode;

/**
 * Airplane mode listener.
 * This listener receives notifications on Airplane Mode changes.
 */
interface AirplaneModeListener {
  /**
   * Observes airplane mode changes.
   *
   * @param airplaneModeOn <code>true</code> if airplane mode has been turned on, <code>false</code> otherwise.
   */
  void onAirplaneModeChanged(boolean airplaneModeOn);
}
