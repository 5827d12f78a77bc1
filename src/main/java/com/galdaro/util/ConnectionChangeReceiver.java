/*
 * Whenever this broadcast arrives and Base.checkNetwork reports no network, shows Error.NET_ERROR
 * as a short toast; it does nothing while a network is connected.
 */
package com.galdaro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 网络连接状态变化时提示断网
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Base.checkNetwork(context)) {
			Toast.makeText(context, Error.NET_ERROR, Toast.LENGTH_SHORT).show();
		}
	}
}
