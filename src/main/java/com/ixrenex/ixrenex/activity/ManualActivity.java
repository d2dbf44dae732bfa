/*
 * Shows the bundled HTML manual from the app assets in a WebView with JavaScript enabled, and a
 * button that closes the screen.
 */
package com.ixrenex.ixrenex.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ixrenex.ixrenex.R;
import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.global.AppInfo;

public class ManualActivity extends	ActiBookBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manual);

		//戻るボタン
		ImageButton historyback = (ImageButton) findViewById(R.id.manual_back_to_bookshelf_button);
		historyback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// WebView timers are global to the process, so this restarts them in case another WebView
		// paused them.
		webView.resumeTimers();
		// The asset path comes from the manual_url string resource, read through AppInfo.
		webView.loadUrl("file:///android_asset/" + AppInfo.getString("manual_url"));
	}
}
