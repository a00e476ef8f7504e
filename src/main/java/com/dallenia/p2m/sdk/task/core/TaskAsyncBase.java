/*
 * Adds a background-run mode to retrying tasks. The queue's execute call starts the work through
 * runAsync and reports ASYNC; executeInBackground later runs the retrying work (prepareRetry,
 * doWork, afterExecute) and records its outcome. The recorded state, guarded by stateLock, links
 * the two threads: the next queue pass returns a finished outcome or relaunches once a retry wait
 * is over. The task id and state are persisted with the queue.
 */
package com.dallenia.p2m.sdk.task.core;

import com.dallenia.p2m.util.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class TaskAsyncBase extends TaskRetryBase {
    @Override
    public Long getTaskId() {
        return taskId;
    }

    private static final long serialVersionUID = 1L;
    private static final String TAG2 = "P2M_TaskAsyncBase";

    private static int taskIdCounter = 1;

    private TaskResult state = TaskResult.ASYNC;
    private final transient Object stateLock = new Object();
    private long taskId = DEFAULT_ID;

    @Override
    public TaskResult execute() {
        TaskResult ret;
        synchronized (stateLock) {
            ret = state;
        }
        final TaskResult seen = ret;

        // A waiting task becomes runnable again once prepareRetry returns SUCCESS, which maps to
        // ASYNC so the work is launched again; otherwise SKIP is kept.
        if (ret == TaskResult.RETRY || ret == TaskResult.SKIP) {
            ret = prepareRetry();
            Logger.d(TAG2, "prepareTaskRetryResult: " + ret);
            if (ret == TaskResult.SUCCESS) {
                ret = TaskResult.ASYNC;
            }
        } else if (ret == TaskResult.SUSPEND) {
            synchronized (stateLock) {
                state = TaskResult.ASYNC;
            }
            return TaskResult.SUSPEND;
        }

        boolean stored;
        // The new state is stored only if executeInBackground has not changed it since the read
        // above, so a result that lands in between is not overwritten.
        synchronized (stateLock) {
            stored = state == seen;
            if (stored) {
                state = ret;
            }
        }

        // check if task need to run
        if (stored && ret == TaskResult.ASYNC
                && (taskId == DEFAULT_ID || !TaskBaseService.isAsyncTaskActive(taskId))) {
            if (taskId == DEFAULT_ID) {
                taskId = nextId();
            }
            runAsync();
        }

        return ret;
    }

    public abstract void runAsync();

    public void executeInBackground() {
        TaskResult result= super.execute();

        synchronized (stateLock) {
            state = result;
            // ASYNC never stays as a background outcome; if it were left in place, the next
            // execute would launch the work again.
            if (state == TaskResult.ASYNC) {
                state = TaskResult.ERROR;
            }
        }
    }

    private long nextId() {
        // For example, a clock of 5000 ms with the counter at 3 gives 5003 and moves the counter
        // to 4.
        return System.currentTimeMillis() + taskIdCounter++;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeLong(taskId);
        synchronized (stateLock) {
            out.writeObject(state.name());
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        taskId = in.readLong();
        String stateString = (String) in.readObject();
        synchronized (stateLock) {
            state = TaskResult.valueOf(stateString);
        }
    }
}
