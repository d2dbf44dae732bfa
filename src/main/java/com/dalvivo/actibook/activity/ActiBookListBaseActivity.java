/*
 * Registers a receiver for locale-change broadcasts in onCreate and unregisters it in onDestroy,
 * so every ListActivity screen that extends this class listens only for its own lifetime.
 */
package com.dalvivo.actibook.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dalvivo.actibook.Broadcast.LocalChangedBroadcastReceiver;

/**
 * The ListActivity counterpart of ActiBookBaseActivity: the list screens close themselves on a
 * locale change in the same way.
 */
public class ActiBookListBaseActivity extends ListActivity {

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
		// The null check and reset stop a second onDestroy pass from unregistering a receiver that
		// is already gone, which would throw.
		if (localeReceiver != null) {
			unregisterReceiver(localeReceiver);
			localeReceiver = null;
		}
	}

}
