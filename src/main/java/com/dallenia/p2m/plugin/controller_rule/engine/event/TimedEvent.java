/*
 * Base for engine events, holding one final timestamp that subclasses read directly.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.event;

public abstract class TimedEvent {

  protected final long timestamp;

  public TimedEvent(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
