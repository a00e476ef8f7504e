package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.tasks.filedownload.FileDownloadTask;

public final class TaskFactory {

    public static TaskBase createTask(Context context, Intent intent) {
        TaskBase task = null;

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("RequestExecTaskAction")) {
                    task = new RequestExecTask(intent).withContext(context);
                } else if (action.equals("SendTaskTaskAction")) {
                    task = new SendTask(intent).withContext(context);
                } else if (action.equals("NotifyTaskAction")) {
                    task = new NotifyTask(intent).withContext(context);
                } else if (action.equals("PostNotifyTaskAction")) {
                    task = new PostNotifyTask(intent).withContext(context);
                } else if (action.equals("NotificationAlarmTaskAction")) {
                    task = new NotificationAlarmTask(intent).withContext(context);
                } else if (action.equals("com.dallenia.p2m.PollTask")) {
                    task = new PollTask(intent).withContext(context);
                } else if (action.equals("RunInQueueTaskAction")) {
                    task = new RunInQueueTask().withContext(context);
                } else if (action.equals("PluginReceiverTaskAction")) {
                    task = new PluginReceiverTask(intent).withContext(context);
                } else if (action.equals("com.dallenia.p2m.sdk.task.ACTION_PRE_BOOTSTRAP_TASK")) {
                    task = new PreBootstrapTask(intent).withContext(context);
                } else if (action.equals("com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK")) {
                    task = new PostBootstrapTask(intent).withContext(context);
                } else if (action.equals("PreRegisterTaskAction")) {
                    task = new PreRegisterTask(intent).withContext(context);
                } else if (action.equals("PostRegisterTaskAction")) {
                    task = new PostRegisterTask(intent).withContext(context);
                } else if (action.equals(FileDownloadTask.ACTION_FILE_DOWNLOAD)) {
                    task = new FileDownloadTask(intent).withContext(context);
                }
            }
            
        }

        return task;
    }
}
