/*
 * Turns airplane mode broadcasts into listener calls by reading the intent's boolean "state" extra
 * and passing it on. A null intent or any other action is only logged.
 */
package com.dallenia.p2m.plugin.rule_airplane_mode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;

final class AirplaneModeReceiver extends AbstractGenericReceiver<RuleAirplaneModePlugin> {

  public static final String ACTION_AIRPLANE_MODE = "android.intent.action.AIRPLANE_MODE";
  private static final String TAG = "P2M_RuleAirplaneMode_AirplaneModeReceiver";
  private final AirplaneModeListener listener;

  public AirplaneModeReceiver(RuleAirplaneModePlugin plugin, AirplaneModeListener listener) {
    super(plugin);
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      pluginLog().w(TAG, "Intent is null");
      return;
    }

    // Because the constant is compared first, an intent with a null action falls through to the
    // warning branch.
    if (ACTION_AIRPLANE_MODE.equals(intent.getAction())) {
      Bundle extras = intent.getExtras();
      // Bundle.getBoolean returns false when the "state" key is absent, so a missing extra is
      // reported as airplane mode off.
      boolean airplaneModeOn = extras.getBoolean("state");
      pluginLog().d(TAG, "Airplane mode changed. State: " + Boolean.toString(airplaneModeOn));
      listener.onAirplaneModeChanged(airplaneModeOn);

    } else {
      pluginLog().w(TAG, "Unhandled broadcast " + intent.getAction());
    }
  }
}
