/*
 * Reports whether the device has an active network that is connected right now, as
 * ConnectivityManager sees it.
 */
package com.dalvivo.actibook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * ネットワークに接続しているかを判定します
	 *
	 * @return true:接続中 false:オフライン
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the result is null, which counts as offline.
		return info != null && info.isConnected();
	}
}
