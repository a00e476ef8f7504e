/*
 * Gives tasks a retry budget and a waiting period between tries. execute first checks the
 * remaining wait in prepareRetry, which returns SKIP while the wait lasts unless the stored force
 * flag is set. It then runs doWork and passes the result through afterExecute, which spends one
 * retry on RETRY and takes the next delay from retryDelays. The service reads getSecondsUntilRetry
 * to schedule its alarm, and all retry state is written and read with the task.
 */
package com.dallenia.p2m.sdk.task.core;

import android.content.Context;

import com.dallenia.p2m.util.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public abstract class TaskRetryBase extends TaskBase {
    @Override
    public TaskBase setContext(Context context) {
        // The retry budget is filled from getMaxRetries only the first time a context is set.
        // After that, including for tasks read back from the queue file, the stored count is kept.
        if (retryCount == NOT_SET) {
            retryCount = getMaxRetries();
        }
        return super.setContext(context);
    }

    @Override
    public String toString() {
        return this.getClass().toString();
    }

    private static final long serialVersionUID = 1L;
    protected static final String TAG = "P2M_TaskRetryBase";
    private static final int NOT_SET = -100;
    protected static final int DEFAULT_RETRY_INTERVAL = 60;
    protected static final int ALARM_INTERVAL_SECONDS = 60*60;

    // retry delay is counted in seconds
    private int retryCount = NOT_SET;
    private long lastRetryTime = 0; // time the retry was last scheduled, in milliseconds
    private int retryDelay = 0;      // retry delay in seconds
    private List<Integer> retryDelays = null;

    public int getSecondsUntilRetry() {
        return retryDelay;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public TaskResult execute() {
        TaskResult ret = prepareRetry();

        if (ret == TaskResult.SUCCESS) {
            ret = doWork();
            ret = afterExecute(ret);
        }

        return ret;
    }

    protected TaskResult prepareRetry() {
        if (getSecondsUntilRetry()>0) {
            // A positive delay with no recorded start time cannot be measured, so it is dropped
            // and the task runs now.
            if (lastRetryTime == 0) {
                // no retry time recorded
                retryDelay = 0;
            } else {
                // Calculate elapsed time from last scheduled time
                long now = Calendar.getInstance().getTimeInMillis();

                long elapsedFromScheduled = now - lastRetryTime;

                // Shrinks by whole elapsed seconds, e.g. a 120 s delay after 45.9 s becomes 75.
                // Moving lastRetryTime forward by the whole seconds taken keeps the remainder
                // for the next call.
                retryDelay -= elapsedFromScheduled/1000;
                lastRetryTime += (elapsedFromScheduled/1000)*1000;

                // check for underflow
                if (retryDelay<0) {
                    retryDelay = 0;
                }

                Logger.d(TAG, "before execute, retry was scheduled in " + getSecondsUntilRetry() + " second(s), retryCount:" + getRetryCount());
            }
        }

        // For example, with 75 s still left, the task returns SKIP without force; with force, the
        // delay is cleared and the task runs.
        if (getSecondsUntilRetry()>0) {
            // verify if force was set
            boolean force = TaskDataStore.getInstance(context).getBoolean(TaskDataStore.KEY_SHOULD_FORCE, false);

            if (force) {
                Logger.d(TAG, "Task should SKIP, but execution is forced!");
                // reset retry delay
                retryDelay = 0;
            } else {
                Logger.d(TAG, "SKIP this task, task needs to wait " + getSecondsUntilRetry() + " seconds more!");
                return TaskResult.SKIP; // cancel execution
            }
        }

        return TaskResult.SUCCESS;
    }

    protected TaskResult afterExecute(TaskResult ret) {
        if (ret == TaskResult.RETRY) {
            retryCount--;

            // With the default getMaxRetries of 1, the first RETRY takes the count from 1 to 0 and
            // turns into ERROR, so such a task never waits for a second try.
            if (retryCount <= 0) {
                ret = TaskResult.ERROR;
            } else {
                lastRetryTime = Calendar.getInstance().getTimeInMillis();
                // A delay of 0, as when no delay list exists, leaves the task runnable on the next
                // pass; scheduleRetry ignores zero delays.
                retryDelay = nextRetryDelay();
                Logger.d(TAG,"after execute, schedule RETRY in " + getSecondsUntilRetry() + " second(s), retryCount:" + getRetryCount() + ", max retrycount:" + getMaxRetries());
            }
        }
        return ret;
    }

    /**
     * returns next retry delay. If all retry delay will be gone, last one will be used until maximum retry count will be
     * exhausted
    */
    private int nextRetryDelay() {
        int result;

        if (retryDelays == null) {
            result = 0;
        } else {
            // The head is consumed until one value remains, and that value then repeats; for
            // example, [30, 60, 300] yields 30, 60, 300, 300.
            result = retryDelays.get(0);
            if (retryDelays.size()>1) {
                retryDelays.remove(0);
            }
        }

        return result;
    }

    protected int getMaxRetries() {
        return 1;
    }

    public void initRetryDelays(Integer retryDelay[]) {
        if (retryDelays == null) {
            // The values are copied into an ArrayList because nextRetryDelay removes from it,
            // which the fixed-size Arrays.asList list does not allow. Later calls keep the
            // existing list.
            retryDelays = new ArrayList<Integer>(Arrays.asList(retryDelay));
        }
    }

    public void setRetryDelays(Integer[] delays) {
        retryDelays = new ArrayList<Integer>(Arrays.asList(delays));
    }

    public void addRetryDelay(int delay) {
        if (retryDelays != null) {
            // Puts the delay at the head, so the next retry uses it; the call is ignored while no
            // list exists.
            retryDelays.add(0, delay);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // readExternal reads these fields in exactly this order, after the superclass fields, so
        // both methods must change together.
        out.writeInt(retryCount);
        out.writeLong(lastRetryTime);
        out.writeInt(retryDelay);
        out.writeObject(retryDelays);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        retryCount = in.readInt();
        lastRetryTime = in.readLong();
        retryDelay = in.readInt();
        retryDelays = (List<Integer>) in.readObject();
    }

    public abstract TaskResult doWork();
}
