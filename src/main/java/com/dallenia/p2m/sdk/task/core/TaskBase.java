/*
 * Defines the contract for queued tasks. execute returns a TaskResult, and getNextTask supplies a
 * follow-up for that result. The identity hooks (getTaskId, isUnique, isSameType, onRemoved)
 * decide which queued tasks a new one replaces. Tasks are Externalizable and stored in the queue
 * file; the Context is not written and is set again after loading.
 */
package com.dallenia.p2m.sdk.task.core;

import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class TaskBase implements Externalizable {
    private static final long serialVersionUID = 1L;

    public static final String EXTRA_NEXT_TASK = "EXTRA_NEXT_TASK";

    /**
     * This id means no explicit id; tasks carrying it are matched by type instead of by id.
     */
    protected static final long DEFAULT_ID = 1L;

    protected Context context = null;

    public TaskBase setContext(Context context) {
        this.context = context;
        return this;
    }

    public boolean isUnique() {
        return false;
    }

    public boolean isSameType(TaskBase other)
    {
        return other != null &&
                getClass() == other.getClass();
    }

    public void onRemoved() {
    }

    public boolean matchesKey(String key) {
        return false;
    }

    public String getTaskName() {
        return getClass().getSimpleName();
    }

    public Long getTaskId() {
        return DEFAULT_ID;
    }

    public abstract TaskBase getNextTask(TaskResult result);

    public abstract TaskResult execute();

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }
}
