/*
 * Finishes the activity it is registered on when a broadcast arrives and logs its component name.
 */
package com.ixrenex.ixrenex.Broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// ロケール変更時にActivityを終了させるために使用
public class LocalChangedBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		((Activity) context).finish();
		Log.v("locale", ((Activity) context).getComponentName().toString());
	}
}
