/*
 * Writes a downloaded HTTP body to a file. The file is either a generated temporary file in the
 * app's private files directory or an absolute path given by the caller. The download task calls
 * getDownloadedLength to learn how much is already on disk, then prepareTarget to pick or create
 * the file, then writeStream with the resume offset, and cleanUp to delete the file. The current
 * file name is the state shared between these calls, and writeExternal saves it so a resumed task
 * finds the same partial file.
 */
package com.dallenia.p2m.sdk.task.tasks.filedownload;

import android.content.Context;

import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FileDownload2DiskHandler implements IFileDownloadHandler {
    private static final String LOG_TAG = "P2M_FileDownload2DiskHandler";
    private static final String TEMP_FILE_NAME = "tmp.apk";
    private String fileName = TEMP_FILE_NAME;
    private FileOutputStream outputStream = null;
    private boolean hasCustomDestination = false;
    private DownloadProgressListener progressListener = null;

    public FileDownload2DiskHandler() {
        
    }

    /**
     * A custom destination makes fileName an absolute path that is used as is. prepareTarget then
     * creates nothing, and cleanUp deletes that path.
     */
    public FileDownload2DiskHandler(String fileName, DownloadProgressListener listener) {
        this.fileName = fileName;
        this.hasCustomDestination = true;
        progressListener = listener;
    }

    /**
     * Only a temporary file still holding the placeholder name gets a new one: part abc at time
     * 5000 gives abc5000tmp.apk. When resuming, the file must already exist; otherwise it is
     * created empty or truncated. Returns false if that step fails, and always returns true for a
     * custom destination.
     */
    @Override
    public boolean prepareTarget(Context context, String uniqueFileNamePart, boolean isContinueDownloading) {
        boolean isOK = true;

        if (!hasCustomDestination) {
            if (fileName.equals(TEMP_FILE_NAME)) {
                fileName = uniqueFileNamePart + System.currentTimeMillis() + TEMP_FILE_NAME;
            }

            File existingOutput = isContinueDownloading ? getExistingFile(context, fileName) : createOutputFile(context, fileName);

            isOK = existingOutput != null;
        }

        return isOK;
    }

    @Override
    public boolean writeStream(Context context, InputStream stream, long startDownloadPos) throws IOException {
        File downloadFile = hasCustomDestination ? new File(fileName) : getExistingFile(context, fileName);

        Logger.d(LOG_TAG, "Downloading file to tmp location : " + downloadFile.getAbsolutePath());

        boolean isDownloaded = false;

        try {
            // An offset above zero opens the file in append mode, so resumed bytes follow those
            // already on disk. An offset of zero truncates the file.
            if (outputStream == null) {
                outputStream = new FileOutputStream(downloadFile, startDownloadPos > 0);
            }

            byte buffer[] = new byte[1024];
            // Counts reads, not bytes, so the file is flushed and synced every 500 reads of up to
            // 1024 bytes each, which is at most about 500 KB between syncs.
            int totalBytesRead = 0;
            for (int bytesRead; (bytesRead = stream.read(buffer)) > 0; ) {
                writeChunk(startDownloadPos, buffer, bytesRead);

                startDownloadPos += bytesRead;

                ++totalBytesRead;

                if (totalBytesRead % 500 == 0) {
                    outputStream.flush();
                    outputStream.getFD().sync();
                }
            }

            // Reached only when read returns -1 at the end of the stream. An IOException skips
            // this and propagates after the finally block.
            isDownloaded = true;
        } finally {
            // Both streams are closed on success and on failure, so each call opens a fresh output
            // stream.
            closeStream();
            try {
                stream.close();
            } catch (IOException ignore) {
                Logger.e(LOG_TAG, "Cannot close stream " + ignore.getMessage());
            }
        }

        return isDownloaded;
    }

    /**
     * Reports the absolute end offset of the chunk: offset 2048 plus 1024 bytes gives 3072.
     */
    private boolean writeChunk(long startDownloadPos, byte[] buffer, int chunkSize) throws IOException {
        outputStream.write(buffer, 0, chunkSize);

        if (progressListener != null) {
            progressListener.onProgress(startDownloadPos + chunkSize);
        }

        return true;
    }

    private boolean closeStream() {
        boolean isCloseOK = true;

        try {
            Logger.d(LOG_TAG, "Trying to close the file");
            if (outputStream != null) {
                outputStream.flush();
                outputStream.getFD().sync();
                outputStream.close();
            }
        } catch (IOException e) {
            isCloseOK = false;
            Logger.e(LOG_TAG, "Cannot close file " + e.getMessage());
        } finally {
            // Cleared even when closing fails, so the next writeStream reopens the file instead of
            // reusing a closed stream.
            outputStream = null;
        }

        return isCloseOK;
    }

    /**
     * Returns 0 when the file is missing. For a temporary file it also resets the name, so the
     * next prepareTarget generates a new one.
     */
    @Override
    public long getDownloadedLength(Context context) {
        long result = 0;

        String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;

        filePath = hasCustomDestination ? fileName : filePath;

        File fileToCheck = new File(filePath);
        if (fileToCheck != null && fileToCheck.exists()) {
            result = Long.valueOf(fileToCheck.length());
        } else if (!hasCustomDestination) {
            fileName = TEMP_FILE_NAME;
        }

        return result;
    }

    /**
     * The path is built before the name is reset, so the current file is the one deleted. Returns
     * true when no file exists.
     */
    @Override
    public boolean cleanUp(Context context) {
        boolean result = true;

        String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;

        filePath = hasCustomDestination ? fileName : filePath;

        if (!hasCustomDestination) {
            fileName = TEMP_FILE_NAME;
        }

        File toRemove = new File(filePath);
        if (toRemove != null && toRemove.exists()) {
            Logger.d(LOG_TAG, "CleanUp called for temp file:" + toRemove);
            result = toRemove.delete();
        }

        return result;
    }

    /**
     * Order must match writeExternal. The listener and any open stream are not stored.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fileName = (String) in.readObject();
        hasCustomDestination = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fileName);
        out.writeBoolean(hasCustomDestination);
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Checks for the name in the app's private files directory by opening it for reading, and
     * returns null if it cannot be opened.
     */
    public static File getExistingFile(Context context, String name) {
        File file = null;
        try {
            FileInputStream inputStream = context.openFileInput(name);
            inputStream.close();
            String filePath = context.getFilesDir().getAbsolutePath() + File.separator + name;
            file = new File(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Opening with MODE_PRIVATE creates the file or truncates an existing one to empty.
     */
    public static File createOutputFile(Context context, String name) {
        File file = null;
        try {
            FileOutputStream outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
            outputStream.close();
            String filePath = context.getFilesDir().getAbsolutePath() + "/" + name;
            file = new File(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }
}
