/*
 * Downloads a file from a URL to a path chosen by the caller, then reports the outcome. start
 * sends an Intent with ACTION_FILE_DOWNLOAD to TaskBaseService, and TaskFactory maps that action
 * back to the Intent constructor here. doWork lets the base class fetch into a temporary file
 * through the default disk handler, then moves that file to filePath. getNextTask turns SUCCESS or
 * ERROR into a plugin-receiver task that carries the status.
 */
package com.dallenia.p2m.sdk.task.tasks.filedownload;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.TaskFactory;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Represent background task of downloading file from passed url.
 */
public class FileDownloadTask extends FileDownloadBase {
    private static final String LOG_TAG2 = "P2M_FileDownloadTask";
    private static final String STATUS_OK = "200";
    private static final String STATUS_ERROR = "500";
    public static final String ACTION_FILE_DOWNLOAD = "com.dallenia.p2m.task.tasks.filedownload.fileDownloadTask";
    /** Intent key for task specific reporting task uri. */
    private static final String EXTRA_REPORT_URI = "REPORT_URI";

    /** Intent key for task specific reporting status. */
    private static final String EXTRA_REPORT_STATUS = "reportStatus";

    /** Intent key for task specific reporting message. */
    private static final String EXTRA_REPORT_MESSAGE = "reportMessage";

    private static final long serialVersionUID = 1L;
    private static final String EXTRA_DOWNLOAD_URI = "downloadUri";
    private static final String EXTRA_FILE_PATH = "filePath";

    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Ten delays, the same count as MAX_RETRY_COUNT. Only the Intent constructor passes them to
     * initRetryDelays.
     */
    private static final Integer[] RETRY_DELAYS = new Integer[] { 600, 1800, 1800, 3600, 3600, 7200, 7200, 14400,
            14400, 21600 };

    private String filePath;
    /**
     * Built with the default constructor, so bytes go to a generated temporary file in the app's
     * files directory, not straight to filePath.
     */
    private FileDownload2DiskHandler handler = new FileDownload2DiskHandler();

    public FileDownloadTask() {
    }

   
    /**
     * Reads the report URI, download URI and destination path from the extras that start sets.
     */
    public FileDownloadTask(Intent intent) {
        reportUri = intent.getStringExtra(EXTRA_REPORT_URI);
        objectUri = intent.getStringExtra(EXTRA_DOWNLOAD_URI);
        filePath = intent.getStringExtra(EXTRA_FILE_PATH);

        initRetryDelays(RETRY_DELAYS);
    }

    /**
     * Start a File Download Task.
     *
     * @param context
     *            Context to start service with.
     * @param downloadUri
     *            Uri of file to download.
     * @param destFilePath
     *            Destination file path.
     * @param reportUri
     *            Uri of plugin to report to.
     */
    public static void start(Context context, String downloadUri, String destFilePath, String reportUri) {
        Intent service = new Intent().setClass(context, TaskBaseService.class);

        service.setAction(ACTION_FILE_DOWNLOAD);
        service.putExtra(EXTRA_DOWNLOAD_URI, downloadUri);
        service.putExtra(EXTRA_REPORT_URI, reportUri);
        service.putExtra(EXTRA_FILE_PATH, destFilePath);

        context.startService(service);
    }

    @Override
    protected int getMaxRetries() {
        return MAX_RETRY_COUNT;
    }

    /**
     * A download counts as SUCCESS only once the temporary file reaches filePath. Any existing
     * destination is deleted first, then a rename is tried. If the rename fails, for example
     * across file systems, the file is copied and the temporary file deleted. A failed copy or a
     * missing temporary file turns the result into ERROR.
     */
    @Override
    public TaskResult doWork() {
        Logger.d(LOG_TAG2, "EXECUTE FileDownloadTask - objectUri:" + objectUri + ", retryCount:" 
                + getRetryCount());

        TaskResult result = super.doWork();
        if (result.equals(TaskResult.SUCCESS)){
            // The name is current here because prepareTarget set it during super.doWork.
            String location = handler.getFileName();
            File downloadedFile = FileDownload2DiskHandler.getExistingFile(context, location);
            if (downloadedFile != null && downloadedFile.exists()) {
                File finalDestination = new File(filePath);
                if (finalDestination != null && finalDestination.exists()) {
                    finalDestination.delete();
                }
                
                if (!downloadedFile.renameTo(finalDestination)) {
                    boolean success = FileUtils.copyFile(downloadedFile, finalDestination);
                    if (!success) {
                        result = TaskResult.ERROR;
                    }
                    downloadedFile.delete();
                }
            } else {
                Logger.e(LOG_TAG2, "FileDownloadTask error, downloaded file doesn't exist!");
                result = TaskResult.ERROR;
            }
        }

        return result;
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    /**
     * Two downloads match when report URI, source URI and destination path are all equal, with two
     * nulls counting as equal. The saved ETag and download progress are not compared.
     */
    @Override
    public boolean isSameType(TaskBase other) {
        if (other instanceof FileDownloadTask) {
            FileDownloadTask thisTask = this;
            FileDownloadTask otherTask = (FileDownloadTask) other;

            if (equalsNullSafe(thisTask.reportUri, otherTask.reportUri) &&
                    equalsNullSafe(thisTask.objectUri, otherTask.objectUri) &&
                    equalsNullSafe(thisTask.filePath, otherTask.filePath)) {
                return true;
            }
        }

        return false;
    }

    private static boolean equalsNullSafe(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Written after the base fields: the destination path, then the handler's file name and flag.
     * readExternal reads them in the same order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(filePath);
        handler.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.filePath = (String) in.readObject();
        handler.readExternal(in);
    }

    @Override
    protected IFileDownloadHandler nextId() {
        return handler;
    }

    /**
     * RETRY and SUSPEND return null. SUCCESS or ERROR builds a PluginReceiverTaskAction Intent
     * through TaskFactory with status 200 or 500. reportMessage holds an HTTP status only after a
     * failed, non-503 response.
     */
    @Override
    public TaskBase getNextTask(TaskResult result) {
        Logger.d(LOG_TAG2, "FileDownloadTask nextTask - result: " + result);

        TaskBase nextTask = null;

        if (result.equals(TaskResult.SUCCESS) || result.equals(TaskResult.ERROR)) {
            Intent intent = new Intent("PluginReceiverTaskAction");
            intent.putExtra("PluginAction", reportUri);
            intent.putExtra(EXTRA_REPORT_MESSAGE, reportMessage);
            intent.putExtra(EXTRA_REPORT_STATUS, result.equals(TaskResult.SUCCESS) ? STATUS_OK : STATUS_ERROR);
            intent.putExtra(EXTRA_DOWNLOAD_URI, objectUri);
            intent.putExtra(EXTRA_FILE_PATH, filePath);

            nextTask = TaskFactory.createTask(context, intent);
        }

        return nextTask;
    }

}
