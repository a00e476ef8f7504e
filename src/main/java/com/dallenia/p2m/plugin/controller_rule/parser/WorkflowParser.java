/*
 * Builds a Workflow for one rule controller instance by reading resources of objects 35 and 36
 * through a ValueSource. parse reads the root condition id and runs cycle detection first. It then
 * recursively builds the condition tree by mode and reads the entry and exit action URIs. readMode
 * and readConditionIds are package-visible, so ConditionChildren walks the same stored data during
 * cycle detection. Missing required values and out-of-range numbers raise WorkflowParseException,
 * and stored dwell times and periods are multiplied by 1000.
 */
package com.dallenia.p2m.plugin.controller_rule.parser;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.Action;
import com.dallenia.p2m.plugin.controller_rule.engine.Workflow;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.All;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.Any;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.Condition;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.Counter;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.Sequence;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.Single;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts {@link P2MValue} objects to workflow. Also checks for cycles in conditions.
 */
public final class WorkflowParser {

  private final ValueSource values;

  public WorkflowParser(ValueSource values) {
    this.values = Objects.requireNonNull(values);
  }

  /**
   * The same instance id addresses object 35, whose resource 0 holds the root condition instance
   * id and resources 1 and 2 the entry and exit action lists.
   */
  public Workflow parse(int id) {
    P2MValue conditionsId = values.getValue(35, id, 0);
    if (conditionsId.isEmpty()) {
      throw new WorkflowParseException(
        "Rule Controller's condition ID is empty. Instance ID: " + id);
    }
    int conditionId = conditionsId.asInteger();
    // The cycle check has to run before createCondition, which recurses into child ids without
    // tracking visited ones and would never finish on a cyclic graph.
    checkCycles(conditionId);
    Condition cond = createCondition(conditionId);
    List<Action> enter = readActions(id, 1);
    List<Action> exit = readActions(id, 2);
    return new Workflow(id, cond, enter, exit);
  }

  /**
   * Creates condition object from instance id. Cycle graph is not checked.
   *
   * @param id condition instance ID
   * @return new Condition object.
   */
  private Condition createCondition(int id) {
    Condition out;
    // readMode already rejects codes outside ConditionMode, so the final else is reached only if a
    // constant exists with no branch here.
    ConditionMode mode = readMode(id);
    if (mode == ConditionMode.SINGLE) {
      out = createSingleCondition(id);
    } else if (mode == ConditionMode.SEQUENCE) {
      out = createSequenceCondition(id);
    } else if (mode == ConditionMode.ANY) {
      out = createAnyCondition(id);
    } else if (mode == ConditionMode.ALL) {
      out = createAllCondition(id);
    } else if (mode == ConditionMode.COUNTER) {
      out = createCounterCondition(id);
    } else {
      throw new UnsupportedOperationException("Unsupported mode " + mode + ". "
        + "Instance ID: " + id);
    }
    return out;
  }

  private Condition createSingleCondition(int id) {
    // Resource 1 holds the watched URI, and Single conditions also require a dwell time.
    P2MUri uri = parseUri(values.getValue(36, id, 1));
    long dwellTime = readDwellTime(id);
    return new Single(id, uri, dwellTime);
  }

  private Sequence createSequenceCondition(int id) {
    List<Condition> list = readConditions(id);
    List<Long> periods = readPeriods(id);
    return new Sequence(id, list, periods);
  }

  private Any createAnyCondition(int id) {
    List<Condition> list = readConditions(id);
    // LinkedHashSet keeps first-seen child order and merges children that are equal under
    // Condition's equals and hashCode.
    Set<Condition> children = new LinkedHashSet<>(list);
    return new Any(id, children);
  }

  private All createAllCondition(int id) {
    List<Condition> list = readConditions(id);
    Set<Condition> children = new LinkedHashSet<>(list);
    return new All(id, children);
  }

  private Counter createCounterCondition(int id) {
    // Only the first child is counted. readConditions guarantees at least one, so next() cannot
    // fail, and any extra children are built but unused.
    Condition counted = readConditions(id).iterator().next();
    List<Long> periods = readPeriods(id);
    if (periods.isEmpty()) {
      throw new WorkflowParseException("Required at least one period. Instance ID: " + id);
    }
    // Only the first period is used, e.g. stored [10, 20] gives 10000.
    long period = periods.get(0);
    int counts = readCount(id);
    return new Counter(id, counted, counts, period);
  }

  private int readCount(int id) {
    P2MValue v = values.getValue(36, id, 5);
    if (v.isEmpty()) {
      throw new WorkflowParseException("Count is empty. Instance ID: " + id);
    }
    int out = v.asInteger();
    if (out < 1) {
      throw new WorkflowParseException("Invalid count " + out + ". Instance ID: " + id);
    }
    return out;
  }

  private List<Action> readActions(int id, int resourceId) {
    P2MValue v = values.getValue(35, id, resourceId);
    List<Action> list;
    // A missing list gives an immutable empty list. Null entries are skipped, but a present empty
    // entry reaches parseUri and throws.
    if (v.isEmpty()) {
      list = Collections.emptyList();
    } else {
      list = new ArrayList<>();
      for (P2MValue i : v.asList()) {
        if (i == null) {
          continue;
        }
        P2MUri uri = parseUri(i);
        list.add(new Action(uri));
      }
    }
    return list;
  }

  private long readDwellTime(int id) {
    P2MValue v = values.getValue(36, id, 2);
    if (v.isEmpty()) {
      throw new WorkflowParseException("Dwell time is empty. Instance ID: " + id);
    }
    int out = v.asInteger();
    // Zero is accepted here, unlike periods. The multiplication by 1000L happens in long, so e.g.
    // 3000000 becomes 3000000000 without int overflow.
    if (out < 0) {
      throw new WorkflowParseException("Invalid period " + out + ". Instance ID: " + id);
    }
    return out * 1000L;
  }

  private List<Long> readPeriods(int id) {
    P2MValue v = values.getValue(36, id, 3);
    List<Long> list;
    if (v.isEmpty()) {
      list = Collections.emptyList();
    } else {
      list = new ArrayList<>();
      // Every element must be present and at least 1, and each is scaled in long arithmetic, e.g.
      // [2, 5] becomes [2000, 5000].
      for (P2MValue i : v.asList()) {
        if (i.isEmpty()) {
          throw new WorkflowParseException("Period is empty. Instance ID: " + id);
        }
        int period = i.asInteger();
        // range check
        if (period < 1) {
          throw new WorkflowParseException(
            "Invalid period " + period + ". Instance ID:" + id);
        }
        list.add(1000L * period);
      }
    }
    return list;
  }

  private List<Condition> readConditions(int id) {
    List<Integer> list = readConditionIds(id);
    // Composite modes need at least one child id; each child is then built recursively in stored
    // order.
    if (list.size() < 1) {
      throw new WorkflowParseException(
        "Required at least one condition. Instance ID: " + id);
    }
    List<Condition> out = new ArrayList<>(list.size());
    for (Integer i : list) {
      out.add(createCondition(i));
    }
    return out;
  }

  /**
   * Also used by ConditionChildren. A missing resource or an empty list gives an empty list, a
   * present but empty element throws, and duplicate ids are kept.
   */
  final List<Integer> readConditionIds(int id) {
    P2MValue v = values.getValue(36, id, 4);
    if (v.isEmpty()) {
      return Collections.emptyList();
    }
    List<P2MValue> objects = v.asList();
    if (objects.isEmpty()) {
      return Collections.emptyList();
    }
    List<Integer> out = new ArrayList<>(objects.size());
    for (P2MValue i : objects) {
      if (i.isEmpty()) {
        throw new WorkflowParseException("Condition ID is empty. Instance ID: " + id);
      }
      out.add(i.asInteger());
    }
    return out;
  }

  /**
   * The stored code is an index into ConditionMode.values(), e.g. 0 is SINGLE and 4 is COUNTER;
   * anything outside 0 to 4 throws.
   */
  final ConditionMode readMode(int id) {
    P2MValue v = values.getValue(36, id, 0);
    if (v.isEmpty()) {
      throw new WorkflowParseException("Mode is empty. Instance ID: " + id);
    }
    ConditionMode[] list = ConditionMode.values();
    int mode = v.asInteger();
    if (mode < 0 || mode >= list.length) {
      throw new WorkflowParseException("Invalid mode " + mode + ". Instance ID: " + id);
    }
    return list[mode];
  }

  /**
   * @param v P2M value.
   * @return URI. Never null
   * @throws WorkflowParseException if value cannot be parsed.
   */
  private static P2MUri parseUri(P2MValue v) {
    if (v.isEmpty()) {
      throw new WorkflowParseException("Could not extract URI. P2MValue is empty.");
    }
    String str = v.asString();
    if (str == null || str.isEmpty()) {
      throw new WorkflowParseException("Could not extract URI. String is empty.");
    }
    // An IllegalArgumentException from P2MUri.fromString is rewrapped, so URI problems surface as
    // WorkflowParseException.
    try {
      return P2MUri.fromString(str);
    } catch (IllegalArgumentException e) {
      throw new WorkflowParseException(e);
    }
  }

  /**
   * Run check for cycles in graph vividly obtained from condition instances.
   *
   * @param instanceId instance Id to start from
   */
  private void checkCycles(int instanceId) {
    // Children are read through this parser, so an empty mode or condition id reachable from the
    // root fails here, before any Condition object is built.
    ConditionChildren provider = new ConditionChildren(this);
    CycleDetector detector = new CycleDetector(provider);
    Integer cycle = detector.findCycle(instanceId);
    if (cycle != null) {
      throw new WorkflowParseException(
        "Found cycle in conditions, first repetitive value: " + cycle
          + ". My instance ID: " + instanceId);
    }
  }
}
