/*
 * Finishes the activity given as the receiving context, then logs its component name; a context
 * that is not an Activity makes the cast throw.
 */
package com.dalvivo.actibook.Broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalChangedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		/* 現在のアクティビティを終了 */
		((Activity) context).finish();
		Log.v("locale", ((Activity) context).getComponentName().toString());

	}

}
