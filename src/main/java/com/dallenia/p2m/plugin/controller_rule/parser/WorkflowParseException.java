/*
 * Unchecked error raised when stored rule controller or condition data cannot form a workflow.
 */
package com.dallenia.p2m.plugin.controller_rule.parser;

public final class WorkflowParseException extends RuntimeException {

  public WorkflowParseException(Throwable th) {
    super(th);
  }

  public WorkflowParseException(String msg) {
    super(msg);
  }
}
