/*
 * Turns an Intent into a runnable task. The Intent's action string picks the task class, and the
 * Intent goes to that task's constructor so it can read its extras. The given Context is then
 * attached through setContext. FileDownloadTask.getNextTask uses it to chain a follow-up task.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.tasks.filedownload.FileDownloadTask;

public final class TaskFactory {

    /**
     * Returns null when the intent is null, its action is null, or the action matches no branch,
     * so callers must handle a null task. Matching uses String.equals, so it is exact and
     * case-sensitive.
     */
    public static TaskBase createTask(Context context, Intent intent) {
        TaskBase task = null;

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("RequestExecTaskAction")) {
                    task = new RequestExecTask(intent).setContext(context);
                } else if (action.equals("SendTaskTaskAction")) {
                    task = new SendTask(intent).setContext(context);
                } else if (action.equals("NotifyTaskAction")) {
                    task = new NotifyTask(intent).setContext(context);
                } else if (action.equals("PostNotifyTaskAction")) {
                    task = new PostNotifyTask(intent).setContext(context);
                } else if (action.equals("NotificationAlarmTaskAction")) {
                    task = new NotificationAlarmTask(intent).setContext(context);
                } else if (action.equals("com.dallenia.p2m.PollTask")) {
                    task = new PollTask(intent).setContext(context);
                } else if (action.equals("RunInQueueTaskAction")) {
                    // Only this branch ignores the Intent and builds the task with no arguments.
                    task = new RunInQueueTask().setContext(context);
                } else if (action.equals("PluginReceiverTaskAction")) {
                    task = new PluginReceiverTask(intent).setContext(context);
                } else if (action.equals("com.dallenia.p2m.sdk.task.ACTION_PRE_BOOTSTRAP_TASK")) {
                    task = new PreBootstrapTask(intent).setContext(context);
                } else if (action.equals("com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK")) {
                    task = new PostBootstrapTask(intent).setContext(context);
                } else if (action.equals("PreRegisterTaskAction")) {
                    task = new PreRegisterTask(intent).setContext(context);
                } else if (action.equals("PostRegisterTaskAction")) {
                    task = new PostRegisterTask(intent).setContext(context);
                } else if (action.equals(FileDownloadTask.ACTION_FILE_DOWNLOAD)) {
                    task = new FileDownloadTask(intent).setContext(context);
                }
            }
            
        }

        return task;
    }
}
