package com.dallenia.p2m.sdk.task.core;

/*
 *   SUCCESS - operation succeed, go to next task
 *   ASYNC - returned by async task while its work runs on a separate thread
 *   SKIP - just go to next task, do not reschedule anything
 *   RETRY - this is failed, do another try to complete it
 *   REPEAT_ONCE - task stays in the queue and is executed again later
 *   SUSPEND - stops the current pass through the queue, the task is moved to the end of the queue
 * */
public enum TaskResult {
    SUCCESS,
    /**
     * ERROR has no entry above. The service removes the task and queues getNextTask(ERROR), as for
     * SUCCESS.
     */
    ERROR,
    SUSPEND,
    SKIP,
    RETRY,
    REPEAT_ONCE,
    ASYNC
};
