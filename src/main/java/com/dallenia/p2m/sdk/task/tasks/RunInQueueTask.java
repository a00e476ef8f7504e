/*
 * Steps through P2MCore's pending work one call at a time. Each doWork call invokes runNextTask
 * and returns RETRY while it reports true, and SUCCESS once it reports false.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.core.TaskRetryBase;
import com.dallenia.p2m.util.Logger;

public final class RunInQueueTask extends TaskRetryBase {

    private static final String TAG = "P2M_RunInQueueTask";
    private static final long serialVersionUID = 1L;
    public static final String ACTION = "RunInQueueTaskAction";

    /**
     * Starts {@link RunInQueueTask} through {@link TaskBaseService}.
     *
     * @see TaskBaseService
     */
    public static void start(Context context) {
        // start targets TaskBaseService explicitly; createIntent below carries only the action.
        Intent serviceIntent = new Intent(context, TaskBaseService.class);
        serviceIntent.setAction(ACTION);
        context.startService(serviceIntent);
    }

    /**
     *
     * @return Intent with needed data to create new {@link RunInQueueTask}.
     */
    public static Intent createIntent() {
        return new Intent(ACTION);
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    @Override
    public TaskResult doWork() {
        Logger.d(TAG, "Execute RunInQueueTask");
        return P2MCore.getInstance(context).runNextTask() ? TaskResult.RETRY : TaskResult.SUCCESS;
    }

    @Override
    public TaskBase getNextTask(TaskResult result) {
        // No chained task follows, whatever the result.
        return null;
    }

}
