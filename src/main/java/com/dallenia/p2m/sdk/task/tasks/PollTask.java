/*
 * Polls a server URL and turns a non-empty response into a RequestExecTask. A poll intent carries
 * the url, an enabled flag, a timeout and an idle flag. doWork returns SUCCESS when disabled and
 * RETRY without polling when idle; otherwise it makes one HTTP fetch through SecurityHelper and
 * SecureConnection and converts a fetched response into RETRY. getMaxRetries is unbounded, and
 * doWork hands pollTimeoutSec to the retry base on every run. getNextTask relies on lastResult,
 * which nextRetryDelay sets. Only url, enabled and pollTimeoutSec are serialized; idle, response
 * and lastResult are not.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.text.TextUtils;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.core.TaskRetryBase;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PollTask extends TaskRetryBase {

	public static final String TAG3 = "P2M_PollTask";
	public static final String ACTION = "com.dallenia.p2m.PollTask";

	// 2^31 - 1
	public static final int MAX_TIMEOUT = Integer.MAX_VALUE;

	public static final String EXTRA_POLL_URL = "P2MPollUrl";
	public static final String EXTRA_POLL_TIMEOUT_SEC = "ExtraPollTimeoutSec";

	private static final String EXTRA_POLL_ENABLED = "ExtraPollEnabled";
	private static final String EXTRA_IDLE = "ExtraIdle";

	private String url = "";
	private boolean enabled;
	private boolean idle;
	/**
	 * Single-entry delay array handed to the retry base. The no-arg constructor uses the default
	 * 600; the Intent constructor replaces it with the extra, which is 0 when absent.
	 */
	private Integer pollTimeoutSec[] = { 600 };
	private String response;
	private TaskResult lastResult = TaskResult.ERROR;

    private static final long serialVersionUID = 1L;


    /**
     * enabled and idle default to false, so an intent without EXTRA_POLL_ENABLED yields a task
     * whose doWork returns SUCCESS at once.
     */
    PollTask(Intent intent) {
		super();
        this.url = intent.getStringExtra(EXTRA_POLL_URL);
        this.enabled = intent.getBooleanExtra(EXTRA_POLL_ENABLED, false);
		pollTimeoutSec = new Integer[] { intent.getIntExtra(
				EXTRA_POLL_TIMEOUT_SEC, 0) };
		this.idle = intent.getBooleanExtra(EXTRA_IDLE, false);
	}

	public PollTask() {
		super();
		initRetryDelays(pollTimeoutSec);
	}

	public static Intent createPollIntent(String pollUrl, int pollTimeoutSec) {
		Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_POLL_URL, pollUrl);
		intent.putExtra(EXTRA_POLL_ENABLED, true);
        intent.putExtra(EXTRA_POLL_TIMEOUT_SEC, pollTimeoutSec);
		return intent;
	}

	/**
	 * The enabled argument overrides the true set by createPollIntent. For example,
	 * createIdlePollIntent(url, false, 30) gives enabled false, so doWork logs "PollTask stopped"
	 * and returns SUCCESS before the idle check.
	 */
	public static Intent createIdlePollIntent(String pollUrl, boolean enabled,
			int pollTimeoutSec) {
		Intent intent = createPollIntent(pollUrl, pollTimeoutSec);
		intent.putExtra(EXTRA_IDLE, true);
        intent.putExtra(EXTRA_POLL_ENABLED, enabled);
		return intent;
	}

    @Override
	protected int getMaxRetries() {
		return Integer.MAX_VALUE;
	}

    @Override
	public TaskResult doWork() {
		if (!enabled) {
			Logger.d(TAG3, "PollTask stopped");
			return TaskResult.SUCCESS;
		}

		initRetryDelays(pollTimeoutSec);

		if (idle) {
			Logger.d(TAG3,
					"Poll task updated."
							+ " State: " + (enabled ? "enabled" : "disabled")
							+ ". Timeout: " + pollTimeoutSec[0] + " seconds");
			// this results in pollTask being rescheduled
			return TaskResult.RETRY;
		}

		Logger.d(TAG3, "execute PollTask");
		// SUCCESS becomes RETRY after the delays are reset. RETRY and SUSPEND are returned with
		// the delays reset. ERROR is returned without touching the delays.
		TaskResult result = nextRetryDelay();
		if (result == TaskResult.SUCCESS) {
			// we received a poll response - reset the timers and
			// reschedule the poll task
			setRetryDelays(pollTimeoutSec);
			result = TaskResult.RETRY;
		} else if (result != TaskResult.ERROR) {
			setRetryDelays(pollTimeoutSec);
		}
		return result;
	}

    @Override
	public TaskBase getNextTask(TaskResult result) {
		TaskBase postPollTask = null;
		// doWork turns a successful fetch into RETRY, so the stored lastResult, not the passed
		// result, records whether a response arrived.
		if (lastResult == TaskResult.SUCCESS) {
			Logger.d(TAG3, "PollTask response: " + response);
			if (!TextUtils.isEmpty(response)) {
				postPollTask = TaskFactory.createTask(context,
						RequestExecTask.createIntent(response));
			}
		}
		return postPollTask;
	}

	@Override
	public boolean isUnique() {
		return true;
	}

	private TaskResult nextRetryDelay() {
		HttpURLConnection conn = null;
		TaskResult result = TaskResult.ERROR;
		try {
			Logger.d(TAG3, "Poll URI: " + url);
			// This early return skips the lastResult assignment at the end, so lastResult keeps
			// its previous value.
			if (TextUtils.isEmpty(url)) {
				return result;
			}

			SecurityHelper security = new SecurityHelper(context, 0);

			SecureConnection secureConnection = security
					.createSslConnection();
			// An untrusted certificate gives RETRY without opening any connection.
			if (!secureConnection.isTrusted()) {
				Logger.e(TAG3,
						"PollTask: The certificate could not be verified.");
				result = TaskResult.RETRY;
				lastResult = result;
				return result;
			}

			conn = secureConnection.openConnection(new URL(url));
			NetworkUtil.addHashRequestHeaders(conn, context, security);
			NetworkUtil.setTimeouts(conn);

			// HttpURLConnection.getInputStream throws IOException for HTTP error statuses, so 4xx
			// and 5xx replies usually land in the catch block, where handleErrorResponse repeats
			// the 401 check.
			BufferedInputStream in = new BufferedInputStream(
					conn.getInputStream());
			int responseStatus = conn.getResponseCode();
			// Integer division accepts the whole 200–299 range; for example, 204 / 100 == 2.
			if (responseStatus / 100 == 2) {
				if (security.isSecurityEnabled()) {
					byte[] encryptedBytes = NetworkUtil.readAllBytes(in);
					// With security enabled, the raw body is decrypted. An empty body becomes "",
					// which leads to RETRY below.
					response = (encryptedBytes != null && encryptedBytes.length > 0) ? security.decrypt(encryptedBytes) : "";
				} else {
					response = NetworkUtil.readStreamToString(in);
				}
				if (!TextUtils.isEmpty(response)) {
					result = TaskResult.SUCCESS;
				} else {
					Logger.i(TAG3, "PollTask Received an empty response string");
					result = TaskResult.RETRY;
				}
			}
			else if (responseStatus == 401) {
				Logger.e(TAG3, "SERVER REQUESTED REBOOTSTRAP!");
				P2MSDK.reBootstrap(context);
				result = TaskResult.ERROR;
			} else {
				Logger.e(TAG3, "Error getting response! Response status: " + responseStatus);
				result = TaskResult.RETRY;
			}

		} catch (IOException e) {
			// With a network available, the failure is retried; without one the task returns
			// SUSPEND.
			if (NetworkUtil.isNetworkAvailable(context)) {
				Logger.e(TAG3, "Error getting response! " + e.toString());
				result = handleErrorResponse(conn, TaskResult.RETRY);
			} else {
				Logger.e(TAG3, "Error getting response! No network!"
						+ e.toString());
				result = TaskResult.SUSPEND;
			}
		} catch (Exception e) {
			Logger.e(TAG3, "Error getting response! " + e.toString());
			// Other exceptions keep the current result, ERROR unless it was changed earlier,
			// unless the server status was 401.
			result = handleErrorResponse(conn, result);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		lastResult = result;
		return result;
	}

	private TaskResult handleErrorResponse(HttpURLConnection conn,
			TaskResult result) {
		// A null connection means failure before opening, so the previous poll outcome is reused;
		// after a success the poll is retried.
		if (conn == null) {
			Logger.w(TAG3, "URL connection is null");
			result = lastResult == TaskResult.SUCCESS ? TaskResult.RETRY : lastResult;
		} else {
			try {
				// The error body is read only for logging. A 401 triggers reBootstrap and ERROR;
				// any other status keeps the result passed in.
				InputStream err = conn.getErrorStream();
				int responseStatus = conn.getResponseCode();
				// response status and error message
				Logger.e("response status: " + responseStatus + ", error: "
						+ NetworkUtil.readStreamToString(err));
				if (responseStatus == 401) { // REBOOT strap!
					Logger.i(TAG3, "SERVER REQUESTED REBOOTSTRAP!");
					P2MSDK.reBootstrap(context);
					result = TaskResult.ERROR;
				}
			} catch (IOException e) {
				Logger.e("Failed to read error stream: " + e);
			}
		}
		return result;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Fields are written in the same order readExternal reads them, after the superclass
		// state.
		super.writeExternal(out);
		out.writeObject(url);
		out.writeBoolean(enabled);
		out.writeObject(pollTimeoutSec);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		url = (String) in.readObject();
		enabled = in.readBoolean();
		pollTimeoutSec = (Integer[]) in.readObject();
	}

}
