/*
 * Reacts to each broadcast it receives by checking whether a network is available and passing that
 * flag to the core store's resumeSending.
 */
package com.dallenia.p2m.sdk.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.util.NetworkUtil;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean hasConnectivity = NetworkUtil.isNetworkAvailable(context);
		P2MCore.getInstance(context).getStore().resumeSending(hasConnectivity);
	};
}
