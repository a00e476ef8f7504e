package com.dallenia.p2m.plugin.controller_rule.parser;

import com.dallenia.p2m.core.data.P2MValue;

/**
 * The parser calls isEmpty directly on each result, so implementations must not return null.
 */
public interface ValueSource {

  /**
   * Reads single resource value.
   *
   * @param objectId current object's id
   * @param instanceId current instance's id
   * @param resourceId resource id
   *
   * @return resource value
   */
  P2MValue getValue(int objectId, int instanceId, int resourceId);
}
