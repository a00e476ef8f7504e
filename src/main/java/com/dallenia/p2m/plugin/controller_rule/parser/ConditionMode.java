/*
 * Stored mode integers map to these constants by position, so their order matters.
 */
package com.dallenia.p2m.plugin.controller_rule.parser;

public enum ConditionMode {

  SINGLE, SEQUENCE, ANY, ALL, COUNTER
}
