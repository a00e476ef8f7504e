/*
 * Runs one TaskAsyncBase on an AsyncTask background thread and then hands the finished task to the
 * service's worker handler. doInBackground calls the task's executeInBackground, which settles the
 * task's stored state. onPostExecute then posts that task as an MSG_ASYNC_RESULT message, so the
 * result is handled on the service's worker thread.
 */
package com.dallenia.p2m.sdk.task.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.dallenia.p2m.util.Logger;

final class ParallelTaskRunner extends AsyncTask<TaskAsyncBase,Void,TaskAsyncBase> {
    TaskBaseService service;

    public ParallelTaskRunner(TaskBaseService service) {
        this.service = service;
    }

    protected TaskAsyncBase runTask(TaskAsyncBase ... tasks) {
        // Only the first task passed to execute is run; any further arguments are ignored.
        TaskAsyncBase task = tasks[0];

        Logger.d(TaskBaseService.LOG_TAG, "Run paralell task:" + task.getClass().toString() + " , id:" + task.getTaskId());

        task.executeInBackground();

        return task;
    }

    protected void postResult(TaskAsyncBase result) {
        // hand the finished task back to the TaskBaseService worker thread
        Message msg = service.workerHandler.obtainMessage();
        msg.what = TaskBaseService.MSG_ASYNC_RESULT;
        msg.obj = result;

        Bundle data = new Bundle();
        data.putLong("asyncTask_id", result.getTaskId());
        msg.setData(data);

        service.workerHandler.sendMessage(msg);
    }

    @Override
    protected TaskAsyncBase doInBackground(TaskAsyncBase... taskAsyncBases) {
        return runTask(taskAsyncBases);
    }

    @Override
    protected void onPostExecute(TaskAsyncBase result) {
         postResult(result);
    }
}
