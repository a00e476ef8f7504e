package com.dallenia.p2m.plugin.controller_rule.parser;

/**
 * Resource IDs of the rule controller and condition objects.
 */
class ParserMarker {

  /*

  === RULE_CONTROLLER (object 35)

  CONDITION_REF: 0
  ENTRY_ACTION_REF : 1
  EXIT_ACTION_REF: 2
  */


  /*
  === CONDITION (object 36)

  MODE: 0
  URI: 1
  DWELL_TIME: 2
  PERIODS: 3 - OPT
  CONDITIONS: 4 - OPT
  COUNT : 5 - OPT
  */

}
