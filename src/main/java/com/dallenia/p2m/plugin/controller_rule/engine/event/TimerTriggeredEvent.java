/*
 * Event that carries only its inherited timestamp and no other payload; its string form is
 * TimerTriggered{timestamp=N}.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.event;

public final class TimerTriggeredEvent extends TimedEvent {

  public TimerTriggeredEvent(long timestamp) {
    super(timestamp);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("TimerTriggered{");
    sb.append("timestamp=").append(timestamp);
    sb.append('}');
    return sb.toString();
  }
}
