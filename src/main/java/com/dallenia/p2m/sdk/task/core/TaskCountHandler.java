package com.dallenia.p2m.sdk.task.core;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that registers and starts async tasks and stops the service once no tasks are pending
 */
final class TaskCountHandler extends Handler {

    TaskBaseService service;

    /**
     * Constructor
     *
     * @param service TaskBaseService object
     */
    public TaskCountHandler(TaskBaseService service) {
        this.service = service;
    }

    /**
     * Implementation of Message handling
     *
     * @param msg Message to handle
     */
    @Override
    public void handleMessage(Message msg) {

        if (msg.what == TaskBaseService.MSG_ENQUEUE_TASK) {
            // Every enqueue is counted here, and every MSG_RESCHEDULE decrements the count. The
            // service is stopped once no started task remains.
            service.startCount++;
            TaskBaseService.registerAsyncTask(((TaskAsyncBase) msg.obj).getTaskId());
            // The runner's execute takes an array, so the single task is wrapped in a one-element
            // array.
            TaskAsyncBase[] tasks = new TaskAsyncBase[1];
            tasks[0] = (TaskAsyncBase) msg.obj;
            new ParallelTaskRunner(service).execute(tasks);
        } else if ( msg.what == TaskBaseService.MSG_RESCHEDULE) {
            service.startCount--;
            // Uses <= 0 rather than == 0, so reschedule messages that outnumber enqueues still
            // lead to a stop instead of leaving the service running.
            if( service.startCount <= 0) {
                service.stopSelfLatest();
            }
        }

    }

}
