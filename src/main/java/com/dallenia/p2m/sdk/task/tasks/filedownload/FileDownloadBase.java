/*
 * Runs one attempt at an HTTP download that can resume a partial file. Before the request it asks
 * the handler from nextId how many bytes are already on disk. If an ETag or date was saved from an
 * earlier attempt, it asks the server for only the rest, using Range and If-Range. The response
 * status decides whether the handler appends or starts over, and the returned SUCCESS, RETRY,
 * SUSPEND or ERROR tells the task framework what to do next. eTag, fileSize and lastModifiedDate
 * carry over between attempts through writeExternal and readExternal.
 */
package com.dallenia.p2m.sdk.task.tasks.filedownload;

import com.dallenia.p2m.sdk.task.core.TaskAsyncBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.p2m.util.HexUtil;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class FileDownloadBase extends TaskAsyncBase {
    private static final String LOG_TAG = "P2M_FileDownloadBase";
    private static final String EMPTY = "";
    private static final String RANGE_HEADER = "Range";
    private static final String IF_RANGE_HEADER = "If-Range";
    private static final String ETAG_HEADER = "ETag";
    private static final String DATE_HEADER = "Date";
    private static final long serialVersionUID = 1L;

    protected String reportUri;
    protected String reportMessage;
    protected String objectUri;
    protected String downloadId;
    /**
     * Content-Length taken from the last non-206 success response, or -1 when the server sent no
     * length. It is used to reject an on-disk file longer than the expected size.
     */
    private long fileSize;
    protected Date lastModifiedDate = null;

    /**
     * Validator from the server. An empty value means none, and lastModifiedDate then serves as
     * the If-Range value.
     */
    protected String eTag = EMPTY;

    @Override
    public void runAsync() {
    }

    /**
     * IOException yields RETRY while the network is up and SUSPEND when it is not. Any other
     * exception, such as a malformed URL, leaves the result ERROR.
     */
    @Override
    public TaskResult doWork() {
        Logger.d(LOG_TAG, "EXECUTE FileDownloadBase - objectUri:" + objectUri + ", retryCount:" + getRetryCount());

        HttpURLConnection connection = null;

        TaskResult result = TaskResult.ERROR;

        try {
            URL url = new URL(objectUri);
            connection = (HttpURLConnection) url.openConnection();
            NetworkUtil.setTimeouts(connection);

            Long fileLength = nextId().getDownloadedLength(context);

            Logger.d(LOG_TAG, "continue from: " + fileLength + ", saved ETag: " + eTag);

            // has ETag
            if (eTag != null && eTag.length() > 0) {
                // is it for first time download or continue?
                if (fileLength > 0) {
                    // A file longer than the expected size cannot be a prefix of it. It is deleted
                    // and the validator dropped, so the server sends the whole file.
                    if (fileLength > fileSize) {
                        Logger.e(LOG_TAG, "fileLength is greater that fileSize! ");
                        nextId().cleanUp(context);

                        eTag = EMPTY;
                    } else {
                        // With 4096 bytes on disk this sends Range: bytes=4096-. If-Range makes
                        // the server reply 206 with only the rest while the ETag still matches,
                        // and 200 with the full body otherwise.
                        String rangeHeader = "bytes=" + fileLength.toString() + "-";

                        Logger.d(LOG_TAG, "add HTTP header Range: " + rangeHeader + ", If-Range: "
                                + eTag);
                        connection.addRequestProperty(RANGE_HEADER, rangeHeader);
                        connection.addRequestProperty(IF_RANGE_HEADER, eTag);
                    }
                } else {
                    // Nothing is on disk, so the old validator is dropped and the whole file is
                    // requested.
                    eTag = EMPTY;
                }
            } else { // no eTag
                if (lastModifiedDate != null) {
                    if (fileLength > 0) {
                        if (fileLength > fileSize) {
                            Logger.e(LOG_TAG, "fileLength is greater that fileSize! ");
                            nextId().cleanUp(context);

                            lastModifiedDate = null;
                        } else {
                            String rangeHeader = "bytes=" + fileLength.toString() + "-";
                            connection.addRequestProperty(RANGE_HEADER, rangeHeader);

                            // If-Range accepts an HTTP date in place of an ETag, and this pattern
                            // in US locale and GMT produces that form.
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                            String requestDate = sdf.format(lastModifiedDate);

                            Logger.d(LOG_TAG, "add requestDate: " + requestDate);
                            connection.addRequestProperty(IF_RANGE_HEADER, requestDate);
                        }
                    } else {
                        lastModifiedDate = null;
                    }
                }
            }

            // Append extra headers required while download
            Map<String, String> headers = getExtraHeaders();
            // These are added after the range headers.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.addRequestProperty(key, headers.get(key));
                }
            }

            int status = connection.getResponseCode();
            // Non-2xx responses read the error stream, which lets the 503 branch parse its body.
            BufferedInputStream input = new BufferedInputStream((status / 100) == 2
                    ? connection.getInputStream() : connection.getErrorStream());
            if ((status / 100) == 2) {
                // The first success records the server's Date header for later If-Range use. If
                // the header is missing or unparsable, the default 0 makes it fall back to the
                // current time.
                if (lastModifiedDate == null) {
                    long date = connection.getHeaderFieldDate(DATE_HEADER, 0);
                    Logger.d(LOG_TAG, "server date: " + date);
                    lastModifiedDate = new Date((date == 0) ? System.currentTimeMillis() : date);
                }

                boolean isContinueDownloading = false;

                // Check that the Partial Download ETag header matches
                // the ETag received in the response from the Server.
                String partialEtag = connection.getHeaderField(ETAG_HEADER);

                Logger.d(LOG_TAG, "Response status: " + status
                        + ", Partial download ETag: " + partialEtag);

                // Partial download case
                if (status == 206) {
                    // Case where partial content has been received for the
                    // first time. In this case, we use the ETag received
                    // in the response as there is no partial etag
                    if (eTag != null && eTag.length() > 0) {
                        // case where there is a partial etag already and
                        // it
                        // matches with the one being received
                        if (eTag.equals(partialEtag)) {
                            isContinueDownloading = true;
                            Logger.d(LOG_TAG, "resuming download! offset: " + fileLength);
                        } else {
                            // The server sent a different version, so the partial file is deleted
                            // and the offset reset to 0.
                            nextId().cleanUp(context);

                            fileLength = (long) 0;
                            Logger.d(LOG_TAG,
                                    "eTag from different file, downloading should start from beginning! ");
                        }
                    } else {
                        // A 206 reply with no saved ETag, as after a date-based If-Range, appends
                        // at the current offset.
                        isContinueDownloading = true;
                        Logger.d(LOG_TAG, "resuming download! offset: " + fileLength);
                    }
                    eTag = partialEtag;
                } else if (partialEtag == null || partialEtag.length() <= 0) {
                    // Full body: offset 0 makes writeStream truncate instead of append, and the
                    // empty eTag makes the next attempt use the date instead.
                    fileSize = connection.getContentLength();
                    eTag = EMPTY;
                    fileLength = (long) 0;
                } else {
                    fileSize = connection.getContentLength();
                    eTag = partialEtag;
                    fileLength = (long) 0;
                }

                String filePartString = null;
                if (partialEtag != null) {
                    // The MD5 hex of the ETag becomes part of the temporary file name, so
                    // different file versions get different names. With no ETag the part is null.
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] hash = md.digest(partialEtag.getBytes());
                    filePartString = HexUtil.bytesToHexString(hash, false);
                }
                
                boolean isReady = nextId().prepareTarget(context, filePartString, isContinueDownloading);

                if (isReady) {
                    DataInputStream dataInputStream = new DataInputStream(input);
                    // fileLength is 0 after a full response or the on-disk length when resuming,
                    // which selects truncate or append.
                    boolean isCopyOK = nextId().writeStream(context, dataInputStream, fileLength);

                    if (isCopyOK) {
                        Logger.d(LOG_TAG, "Copy file success");
                        result = TaskResult.SUCCESS;
                    } else {
                        Logger.d(LOG_TAG, "Copy file retry");
                        result = TaskResult.RETRY;
                    }
                } else {
                    Logger.e(LOG_TAG, "Couldn't prepareTarget! ");
                    result = TaskResult.ERROR;
                }
            } else if (status == 503) {
                // failed, file can't be downloaded now - read retry time show up in Service Unavailable
                Logger.e(LOG_TAG, "Read new timeout and retry! Response status: " + status);
                // The 503 body is parsed as an integer and passed to addRetryDelay. A non-numeric
                // body leaves the result ERROR.
                String timeout = NetworkUtil.readStreamToString(input);
                try {
                    addRetryDelay(Integer.parseInt(timeout));
                    result = TaskResult.RETRY;
                } catch (NumberFormatException ex) {
                    Logger.e(LOG_TAG, "Error reading timeout! Response status: " + status);
                }
            } else {
                // failed, file can't be downloaded
                Logger.e(LOG_TAG, "Error downloading file! Response status: " + status);
                // Keeps the HTTP status as text for the report that the follow-up task sends.
                reportMessage = String.valueOf(status);
                result = TaskResult.RETRY;

            }
        } catch (MalformedURLException e) {
            Logger.e(LOG_TAG, "Error downloading file! " + e.toString());
        } catch (IOException e) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                Logger.e(LOG_TAG, "Error downloading file! " + e);
                result = TaskResult.RETRY;
            } else {
                Logger.e(LOG_TAG, "Error downloading file! No network!" + e);
                result = TaskResult.SUSPEND;
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error downloading file! " + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    public void onRemoved() {
        nextId().cleanUp(context);
    }

    /**
     * Supplies the handler that owns the output file. doWork calls it several times, and the file
     * name set in prepareTarget is read again in writeStream, so it must return the same instance
     * each time.
     */
    protected abstract IFileDownloadHandler nextId();

    @Override
    public String getTaskName() {
        return "File Download Task";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(reportUri);
        out.writeObject(reportMessage);
        out.writeObject(objectUri);
        out.writeObject(downloadId);
        out.writeObject(eTag);
        out.writeLong(fileSize);
        if (lastModifiedDate != null) {
            out.writeLong(lastModifiedDate.getTime());
        } else {
            out.writeLong(-1L);
        }

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        reportUri = (String) in.readObject();
        reportMessage = (String) in.readObject();
        objectUri = (String) in.readObject();
        downloadId = (String) in.readObject();
        eTag = (String) in.readObject();
        fileSize = in.readLong();
        // Only positive times restore a date, so -1 and 0 leave lastModifiedDate null.
        long lastModifiedDateTime = in.readLong();
        if (lastModifiedDateTime > 0) {
            lastModifiedDate = new Date(lastModifiedDateTime);
        }
    }

    /**
     * Hook for subclasses. Returning null adds no headers.
     */
    protected Map<String, String> getExtraHeaders() {
        return null;
    }
}
