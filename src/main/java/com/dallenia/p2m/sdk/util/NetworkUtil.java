/*
 * Static helpers for HTTP work: checking connectivity, reading a whole stream into bytes or a
 * UTF-8 string, setting timeouts, and adding identity headers. When SecurityHelper reports
 * security enabled, header values are encrypted through it and Base64 encoded; otherwise the
 * client ID is sent as is. The app ID and version headers come from PlatformDataHolder.
 */
package com.dallenia.p2m.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.ServiceState;
import android.util.Base64;

import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.task.tasks.SecurityHelper;
import com.dallenia.p2m.sdk.transport.TransportInfo;
import com.dallenia.p2m.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class NetworkUtil {
	private static final String TAG = "P2M_NetworkUtil";

	private static final String HEADER_CACHE_CONTROL = "Cache-Control";
	private static final String HEADER_CLIENT_ID = "X-Client-Id";
	private static final String HEADER_APP_ID = "X-App-Id";
	private static final String HEADER_APP_VERSION = "X-App-Version";

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network, which counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isAvailable() && info.isConnected());
	}

	public static boolean isPowerOff() {
		boolean isPowerOff = false;
		if (new ServiceState().getState() == ServiceState.STATE_POWER_OFF) {
			isPowerOff = true;
		}
		return isPowerOff;
	}

	/**
	 * Reads 1024 bytes at a time and copies into a new, larger array for each chunk; 2500 bytes
	 * give arrays of 1024, 2048 and 2500. The stream is always closed, read errors are rethrown,
	 * and a null stream gives null.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		byte[] buffer = new byte[1024];
		int size = 0;
		byte[] data = new byte[0];
		try {
			// Stops at end of stream and also when a read returns 0.
			while ((size = is.read(buffer)) > 0) {
				data = appendBytes(data, buffer, size);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return data;
	}

	private static byte[] appendBytes(byte[] a1, byte[] a2, int n2) {
		int n1 = a1.length;
		byte[] ret = new byte[n1 + n2];
		System.arraycopy(a1, 0, ret, 0, n1);
		System.arraycopy(a2, 0, ret, n1, n2);
		return ret;
	}

	/**
	 * A null stream gives an empty string rather than null.
	 */
	public static String readStreamToString(InputStream is) throws IOException {
		if (is != null) {
			return new String(readAllBytes(is), "UTF-8");
		} else {
			return "";
		}
	}

	public static void setTimeouts(HttpURLConnection client) {
		if (client != null) {
			// Connecting and reading each wait up to one minute.
			client.setConnectTimeout(60000);
			client.setReadTimeout(60000);
		}
	}

	/**
	 * A null context or request logs and adds nothing. Any later exception, including one from a
	 * null securityHelper, is logged and swallowed, and headers already set, such as
	 * Cache-Control, stay in place.
	 */
	public static void addHashRequestHeaders(HttpURLConnection request,
		Context context, SecurityHelper securityHelper) {
		if (context == null) {
			Logger.e(TAG, "addHashRequestHeader context is null!");
			return;
		}
		if (request == null) {
			Logger.e(TAG, "addHashRequestHeader request is null!");
			return;
		}

		try {
			//
			// disable caching
			//
			request.setRequestProperty(HEADER_CACHE_CONTROL, "no-cache");
			if (securityHelper.isSecurityEnabled()) {
				request.setRequestProperty(HEADER_CLIENT_ID,
					encodeHash(TransportInfo.getClientId(context),
						securityHelper));
				// The app ID and version headers are added only when the server ID is 10.
				if (securityHelper.getServerId() == 10) {
					PlatformDataHolder dataHolder = PlatformDataHolder.getInstance(context);
					request.setRequestProperty(HEADER_APP_ID,
						encodeHash(dataHolder.getAppId(), securityHelper));
					request.setRequestProperty(HEADER_APP_VERSION,
						encodeHash(dataHolder.getAppVersion(), securityHelper));
				}
			} else {
				request.setRequestProperty(HEADER_CLIENT_ID,
					TransportInfo.getClientId(context));
			}

		} catch (Exception ex) {
			Logger.e(TAG, "Couldn't generate http header hash ex:"
				+ ex.toString());
		}

	}

	private static String encodeHash(String data, SecurityHelper securityHelper) {
		return Base64.encodeToString(securityHelper.encrypt(data),
			Base64.NO_WRAP);
	}
}
