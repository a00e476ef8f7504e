/*
 * Turns service messages into task runs on this handler's looper: a start message builds a task
 * from the delivered Intent through TaskFactory, and an async-result message carries a finished
 * TaskBase back. Either task goes to the service's processTask. For async results, the task id in
 * the message data is then removed from the static activeAsyncTaskIds set. Finally the task list
 * that processTask returned is forwarded to the service's messageHandler as an MSG_RESCHEDULE
 * message.
 */
package com.dallenia.p2m.sdk.task.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallenia.p2m.sdk.task.tasks.TaskFactory;
import com.dallenia.p2m.util.Logger;

import java.util.List;

/**
 * Message handler to start task sequence for intents received by TaskBaseService
 */
final class TaskSequenceHandler extends Handler {

    TaskBaseService service;

    /**
     * Constructor
     *
     * @param looper  The looper to be used by the handler
     * @param service TaskBaseService object
     */
    public TaskSequenceHandler(Looper looper, TaskBaseService service) {
        // Passing the looper makes handleMessage run on that looper's thread rather than the
        // thread that created the handler.
        super(looper);
        this.service = service;
    }

    /**
     * Implementation of Message handling
     *
     * @param msg Message to handle
     */
    @Override
    public void handleMessage(Message msg) {
        // For any other msg.what, nextTask stays null but is still passed to processTask, and a
        // reschedule message is still sent.
        TaskBase nextTask = null;
        boolean isCleanTask = false;

        if (msg.what == TaskBaseService.MSG_START_TASK) {
            Logger.d("P2M_TASK_BASE_SERVICE", "TaskBaseService handle message: SEQUENCE_INTENT");
            Intent intent = (Intent)msg.obj;
            if(intent != null){
                // A null Intent leaves the clean flag false, but TaskFactory.createTask is still
                // called with it.
                isCleanTask = intent.getBooleanExtra("TASK_CLEAN_EXTRA", false);
            }
            nextTask = TaskFactory.createTask(service, intent);
        } else if (msg.what == TaskBaseService.MSG_ASYNC_RESULT) {
            Logger.d("P2M_TASK_BASE_SERVICE", "TaskBaseService handle message: SEQUENCE_ASYNC_TASK");
            TaskBase asyncTask = (TaskBase) msg.obj;
            nextTask = asyncTask;
        }

        List<TaskBase> rescheduleTasks = service.processTask(nextTask);
        if (msg.what == TaskBaseService.MSG_ASYNC_RESULT) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                long asyncTaskId = bundle.getLong("asyncTask_id");
                boolean actualRemoved;
                // Locks the shared static set so this removal cannot interleave with other code
                // that synchronizes on the same set.
                synchronized (TaskBaseService.activeAsyncTaskIds) {
                    actualRemoved = TaskBaseService.activeAsyncTaskIds.remove(asyncTaskId);
                }
                Logger.d("P2M_TASK_BASE_SERVICE", "asyncTask with id: " + asyncTaskId + " removed from activeAsyncTasks: " + actualRemoved);
            }
        }
        //send the tasks to reschedule to the message handler
        Message message = service.messageHandler.obtainMessage();
        message.what = TaskBaseService.MSG_RESCHEDULE;
        message.obj = rescheduleTasks;
        // arg1 marks the reschedule message as coming from a clean-task start; otherwise it keeps
        // the 0 that obtainMessage gives it.
        if (isCleanTask) {
            message.arg1 = 10000;
        }
        // Sent on every message, even when the reschedule list is empty or null.
        service.messageHandler.sendMessage(message);
    }

}
