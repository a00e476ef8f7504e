/*
 * Times how long something has lasted since a start timestamp, against a minimum dwell time, for
 * the condition classes. A startTime of 0 means not started, so hasDwelled is false and
 * remainingDwell is 0 until start is called.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.condition.helper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class DwellTimeHelper implements Externalizable {

  private static final long serialVersionUID = 1L;

  private long minDwellTime;
  private long startTime;

  public DwellTimeHelper() {
  }

  public DwellTimeHelper(long minDwellTime) {
    if (minDwellTime < 0) {
      throw new IllegalArgumentException("Negative dwell time not allowed");
    }
    this.minDwellTime = minDwellTime;
    this.startTime = 0;
  }

  public void reset() {
    startTime = 0;
  }

  public void start(long timestamp) {
    // Only the first start after a reset counts, so repeated calls keep the earliest time.
    if (startTime == 0) {
      startTime = timestamp;
    }
  }

  public void setMinDwellTime(long minDwellTime) {
    // Changing the dwell also clears the start, so timing restarts with the next start call.
    reset();
    this.minDwellTime = minDwellTime;
  }

  public boolean hasDwelled(long timestamp) {
    boolean hasDwelled = false;
    if (startTime != 0) {
      assert (timestamp >= startTime);
      // For example, with a start of 1000 and a dwell of 500 this is true from timestamp 1500 on.
      if (timestamp - startTime - minDwellTime >= 0) {
        hasDwelled = true;
      }
    }
    return hasDwelled;
  }

  public long remainingDwell(long timestamp) {
    long remainingTime = 0L;
    if (startTime != 0) {
      assert (timestamp >= startTime);
      if (minDwellTime > 0) {
        // Same example: at 1200 the difference is -300, so 300 remains.
        long diff = (timestamp - startTime) - minDwellTime;
        if (diff < 0) {
          remainingTime = -diff;
        }
      }
    }
    return remainingTime;
  }

  public long getMinDwellTime() {
    return minDwellTime;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeLong(minDwellTime);
    out.writeLong(startTime);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    minDwellTime = in.readLong();
    startTime = in.readLong();
  }
}
