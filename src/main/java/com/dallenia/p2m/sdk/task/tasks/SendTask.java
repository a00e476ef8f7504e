package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.core.TaskRetryBase;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The task to send report to a report controller. First task in chain producing notification to
 * server.
 * <p>
 * HTTP POSTs data to a specified URL and then creates next task from data in intent extra
 * with type {@link Bundle} and key "EXTRA_NEXT_TASK".
 * </p>
 */
public final class SendTask extends TaskRetryBase {

    private static final String LOG_TAG = "P2M_SendTask";

    public static final String TASK_ACTION = "SendTaskTaskAction";

    private static final String EXTRA_DATA_OUTPUT = "EXTRA_DATA_OUTPUT";
    static final String EXTRA_POST_URL = "EXTRA_POST_URL";
    public static final String EXTRA_MAX_RETRY = "EXTRA_MAX_RETRY";
    static final String EXTRA_SERVER_ID = "com.dallenia.p2m.sdk.task.EXTRA_SERVER_ID";

    private static final int DEFAULT_MAX_RETRY = 10;

    private static final long serialVersionUID = 1L;

    private String response;
    private String postUrl;
    private String outputData;
    private final Integer[] defaultRetryDelays = new Integer[]{1800, 1800, 7200,
    		7200, 7200, 7200, 7200, 7200, 7200,
    		14400};

    private int maxRetry = DEFAULT_MAX_RETRY;

    /** Serialized next task. */
    private Bundle nextTask;

    private int serverId;

    /**
     * Constructor.
     */
    public SendTask() {}

    /**
     * Constructor.
     *
     * @param taskIntent task intent with task parameters
     */
    /* package */ SendTask(Intent taskIntent) {
    	initRetryDelays(defaultRetryDelays);
        postUrl = taskIntent.getStringExtra(SendTask.EXTRA_POST_URL);
        outputData = taskIntent.getStringExtra(EXTRA_DATA_OUTPUT);
        nextTask = taskIntent.getBundleExtra("EXTRA_NEXT_TASK");
        maxRetry = taskIntent.getIntExtra(EXTRA_MAX_RETRY, DEFAULT_MAX_RETRY);
        serverId = taskIntent.getIntExtra(EXTRA_SERVER_ID, 0);
    }

    /**
     * Creates intent for starting this task with the default retry count.
     *
     * @param url        url for sending data
     * @param outputData data to be sent,
     * @param nextTask   next task to be created after this one finishes with
     *                   {@link TaskResult#SUCCESS} or {@link TaskResult#ERROR} result,
     *                   set to null to omit it
     * @param serverId   the ID of the target server
     * @return  created intent
     */
    public static Intent createIntent(String url, String outputData, Bundle nextTask, int serverId) {
        return createIntent(url, outputData, nextTask, -1, serverId);
    }

    /**
     * Creates intent for starting this task.
     *
     * @param url        url for sending data
     * @param outputData data to be sent,
     * @param nextTask   next task to be created after this one finishes with
     *                   {@link TaskResult#SUCCESS} or {@link TaskResult#ERROR} result,
     *                   set to null to omit it
     * @param maxRetry   how many times the task should be retried if it fails, set to -1 for
     *                   default value
     * @param serverId   the ID of the target server
     * @return  created intent
     */
    public static Intent createIntent(String url, String outputData, Bundle nextTask,
    		int maxRetry, int serverId) {

        Intent taskIntent = new Intent(TASK_ACTION);

        taskIntent.putExtra(EXTRA_POST_URL, url);
        taskIntent.putExtra(EXTRA_DATA_OUTPUT, outputData);

        if (nextTask != null) {
            taskIntent.putExtra("EXTRA_NEXT_TASK", nextTask);
        }

        if (maxRetry >= 0) {
            taskIntent.putExtra(EXTRA_MAX_RETRY, maxRetry);
        }

        taskIntent.putExtra(EXTRA_SERVER_ID, serverId);
        return taskIntent;
    }

    @Override
    protected int getMaxRetries() {
        return maxRetry;
    }

    @Override
    public TaskResult doWork() {
        Logger.d(LOG_TAG, "Execute SendTask uri:" + postUrl + ", output:" + outputData);
        TaskResult result = send();
        // if EOFException, repeat request once more:
        if (result == TaskResult.REPEAT_ONCE) {
            result = send();
            if (result == TaskResult.REPEAT_ONCE) {
                result = TaskResult.RETRY;
            }
        }
        return result;
    }

    private TaskResult send() {
        TaskResult result = TaskResult.ERROR;
        HttpURLConnection connection = null;

        if (TextUtils.isEmpty(outputData)) {
        	Logger.e(LOG_TAG, "Cannot send empty output data");
        } else {
            try {
            	SecurityHelper sh;

                sh = new SecurityHelper(context, serverId);
                final SecureConnection sc = sh.createSslConnection();
    		    if (!sc.isTrusted()) {
    		    	Logger.e(LOG_TAG, "SendTask: The certificate verification failed.");
    		    	return TaskResult.ERROR;
    		    }

    		    connection = sc.openConnection(new URL(postUrl));
                // Enable streaming mode with default settings:
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                NetworkUtil.addHashRequestHeaders(connection, context, sh);
                NetworkUtil.setTimeouts(connection);
                BufferedOutputStream write = new BufferedOutputStream(connection.getOutputStream());
                byte[] binaryContent = null;

                if (sh.isSecurityEnabled()) {
	                binaryContent = sh.encrypt(outputData);
                }
                if (binaryContent == null) {
                	binaryContent = outputData.getBytes(SecurityHelper.CHARSET);
                }
                write.write(binaryContent);
                write.close();

                // Check the return status code.
                final int status = connection.getResponseCode();
                Logger.d(LOG_TAG, "Server returned status code: " + status);

                // Check every 2xx success code.
                if ((status / 100) == 2) {
                	// If security is enabled, decrypt the server response.
                	final BufferedInputStream read = new BufferedInputStream(connection.getInputStream());
                	if (sh.isSecurityEnabled()) {
	                	final byte[] data = NetworkUtil.readAllBytes(read);
	            		if (data != null && data.length > 0) {
	            			response = sh.decrypt(data);
	            		} else {
	            			response = "";
	            		}
                	} else {
                		response = NetworkUtil.readStreamToString(read);
                	}
                    result = TaskResult.SUCCESS;
                // Handle the read new timeout and retry.
                } else if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // The response body holds the new retry delay.
                    Logger.e(LOG_TAG, "Read new timeout and retry! Response status: " + status);
                    final InputStream inputStream = new BufferedInputStream(connection.getErrorStream());
                    final String content = NetworkUtil.readStreamToString(inputStream);
                    try {
                        final int timeout = Integer.parseInt(content);
                        addRetryDelay(timeout);
                        result = TaskResult.RETRY;
                    } catch (NumberFormatException exc) {
                        Logger.e(LOG_TAG, "Error reading timeout! Response status: " + status);
                    }
                    inputStream.close();
                // The server requests a re-bootstrap.
                } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.e(LOG_TAG, "SERVER REQUESTED REBOOTSTRAP!");
                    P2MSDK.reBootstrap(context);
                    result = TaskResult.ERROR;
                // Default fallback solution.
                } else {
                    Logger.e(LOG_TAG, "Error posting report! Response status: " + status);
                    result = TaskResult.RETRY;
                }
            } catch (EOFException eof) {
                Logger.d(LOG_TAG, "Try one more time - EOFException:" + eof.toString());
                return TaskResult.REPEAT_ONCE;
            } catch (IOException exc) {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    Logger.e(LOG_TAG, "Error posting report! " + exc.toString());
                    result = TaskResult.RETRY;
                } else {
                    Logger.e(LOG_TAG, "Error posting report! No network! " + exc.toString());
                    result = maxRetry > 0 ? TaskResult.SUSPEND : TaskResult.ERROR;
                }
            } catch (Exception exc) {
               	exc.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return result;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(serverId);
        out.writeObject(postUrl);
        out.writeObject(outputData);
        writeBundle(nextTask, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        serverId = in.readInt();
        postUrl = (String) in.readObject();
        outputData = (String) in.readObject();
        nextTask = readBundle(in);
    }

    private static void writeBundle(Bundle bundle, ObjectOutput out) throws IOException {
        if (bundle == null) {
            out.writeObject(bundle);
        } else {
            final Set<String> keys = bundle.keySet();
            HashMap<String,Serializable> map = new HashMap<>(keys.size());
            for (String key : keys) {
                Object value = bundle.getSerializable(key);
                if (value == null) {
                    throw new IOException("Could not serialize null or non-serializable "
                            + "value for key: " + key);
                } else {
                    map.put(key, (Serializable) value);
                }
            }
            out.writeObject(map);
        }
    }

    private static Bundle readBundle(ObjectInput in) throws IOException, ClassNotFoundException {
        Map<String, Serializable> map = (Map<String, Serializable>) in.readObject();
        if (map == null) {
            return null;
        }
        Set<Map.Entry<String, Serializable>> entries = map.entrySet();
        Bundle bundle = new Bundle(entries.size());
        for (Map.Entry<String, Serializable> entry : entries) {
            bundle.putSerializable(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

	/**
	 * Returns next task for this one.
	 * <p>
	 * It expects {@link Bundle} with serialized task in {@link #nextTask} or null to return
	 * null for next task.
	 * </p>
	 *
	 * @return next task or null if there is no next task
	 */
	@Override
	public TaskBase getNextTask(TaskResult result) {
	    if (nextTask == null) {
	    	return null;
	    }

		String taskAction = nextTask.getString(SendTask.TASK_ACTION);
		if (TextUtils.isEmpty(taskAction)) {
			return null;
		}

		if (result != TaskResult.SUCCESS && result != TaskResult.ERROR) {
		    return null;
		}

		// create the next task matching its action
		if (taskAction.equals("PostNotifyTaskAction")) {
		    boolean postSuccessful = (result == TaskResult.SUCCESS) ? true : false;
            return TaskFactory.createTask(context,
                    PostNotifyTask.createIntent(nextTask, postSuccessful, response));

		} else if (taskAction.equals("PostRegisterTaskAction")) {
            Intent intent = PostRegisterTask.createIntent(response);
            intent.putExtra("EXTRA_REGISTERED_SUCCESSFULLY",
                    (result == TaskResult.SUCCESS) ? true : false);
            intent.putExtra(EXTRA_POST_URL, postUrl);
            return TaskFactory.createTask(context, intent);
		} else if (taskAction.equals("com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK")) {
            final Intent bootstrapResponseIntent =
                    PostBootstrapTask.createResponseIntent(response);
            return TaskFactory.createTask(context, bootstrapResponseIntent);
		} else if (taskAction.equals("RequestExecTaskAction")) {
		    if (TextUtils.isEmpty(response)) {
			    return null;
			}
            Intent postRegTaskIntent = RequestExecTask.createIntent(response);
            return TaskFactory.createTask(context, postRegTaskIntent);
        } else if (taskAction.equals("com.dallenia.p2m.PollTask")) {
            final String url = nextTask.getString("P2MPollUrl");
            final int timeout = nextTask.getInt("ExtraPollTimeoutSec");
            Intent taskIntent = PollTask.createPollIntent(url, timeout);
            return TaskFactory.createTask(context, taskIntent);
        }

		return null;
	}
}
