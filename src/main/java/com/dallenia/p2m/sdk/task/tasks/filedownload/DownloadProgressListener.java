/*
 * Callback that receives the absolute byte offset reached after each chunk is written to disk.
 */
package com.dallenia.p2m.sdk.task.tasks.filedownload;

public interface DownloadProgressListener {
    public void onProgress(long progress);
}
