/*
 * Immutable event recording that the rule identified by a P2MUri moved to a new RuleState at a
 * given timestamp. Both values pass through Objects.requireNonNull in the constructor.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.event;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.util.Objects;

public final class RuleStateChangedEvent extends TimedEvent {

  private final P2MUri uri;
  private final RuleState state;

  public RuleStateChangedEvent(P2MUri uri, RuleState state, long timestamp) {
    super(timestamp);
    this.uri = Objects.requireNonNull(uri);
    this.state = Objects.requireNonNull(state);
  }

  public P2MUri getUri() {
    return uri;
  }

  public RuleState getState() {
    return state;
  }

  @Override
  public String toString() {
    // The string form keeps the order uri, ruleState, timestamp, e.g. RuleStateChanged{uri=...,
    // ruleState=..., timestamp=5}.
    final StringBuilder sb = new StringBuilder("RuleStateChanged{");
    sb.append("uri=").append(uri);
    sb.append(", ruleState=").append(state);
    sb.append(", timestamp=").append(timestamp);
    sb.append('}');
    return sb.toString();
  }
}
