/*
 * Contract for where download bytes go: report the on-disk length, prepare the target, write from
 * an offset and delete it. It is Externalizable so its state persists with the task.
 */
package com.dallenia.p2m.sdk.task.tasks.filedownload;

import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;

public interface IFileDownloadHandler extends Externalizable {
    public boolean prepareTarget(Context context, String uniqueFileNamePart, boolean isContinueDownloading);

    public long getDownloadedLength(Context context);

    public boolean writeStream(Context context, InputStream inputStream, long offset) throws IOException;

    public boolean cleanUp(Context context);
}
