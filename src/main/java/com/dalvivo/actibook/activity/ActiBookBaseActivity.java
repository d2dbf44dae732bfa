/*
 * Base activity that registers a LocalChangedBroadcastReceiver for system locale changes in
 * onCreate and unregisters it in onDestroy, so the activity is finished when the locale changes
 * while it exists.
 */
package com.dalvivo.actibook.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dalvivo.actibook.Broadcast.LocalChangedBroadcastReceiver;

public class ActiBookBaseActivity extends Activity {

	protected LocalChangedBroadcastReceiver localeReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localeReceiver = new LocalChangedBroadcastReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(localeReceiver, intentfilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check skips unregistering when nothing was registered, and clearing the field
		// stops a second unregister, which would throw IllegalArgumentException.
		if (localeReceiver != null) {
			unregisterReceiver(localeReceiver);
			localeReceiver = null;
		}
	}

}
