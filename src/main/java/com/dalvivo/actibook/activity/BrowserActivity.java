/*
 * Shows a web page, a local file or a decoded plain-text file in a CustomWebView placed inside the
 * shared custom_screen layout. onCreate builds the view, wires the page-back and close buttons,
 * and then calls either loadTextFile or loadUrl depending on the intent extras. onResume and
 * onPause pass the lifecycle on to the WebView and to the app's shared media player. The static
 * back flag lets onPause skip pausing that player when the screen is closed with Back.
 * onBackPressed first leaves a fullscreen custom view, then walks back through the page history,
 * and only then closes.
 */
package com.dalvivo.actibook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.view.CustomWebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * In-app browser for links: web pages (extra "url"), local files ("file://" urls, "is_txt_file"
 * for plain text) and local HTML5. Back goes back in the page history, then closes; the close
 * button returns at once. Returns no result.
 */
public class BrowserActivity extends ActiBookBaseActivity {

	private CustomWebView mWebView;
	/**
	 * Static and shared by every instance; onResume clears it and onBackPressed sets it just
	 * before the screen closes.
	 */
	static Boolean mIsBackKeyPushed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the identifier lookups that follow, as HelpActivity does.
		AppInfo.setResources(getResources());
		AppInfo.setPackageName(getPackageName());
		setContentView(AppInfo.getLayoutIdentifier("custom_screen"));
		// The browser goes into main_content; fullscreen_custom_content is kept for HTML5 video.
		FrameLayout mainContent = (FrameLayout) findViewById(AppInfo.getIdIdentifier("main_content"));
		getLayoutInflater().inflate(AppInfo.getLayoutIdentifier("browser"), mainContent, true);

		mWebView = (CustomWebView) findViewById(AppInfo.getIdIdentifier("webview"));
		// A plain WebViewClient keeps link navigation inside this WebView.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		findViewById(AppInfo.getIdIdentifier("historyback")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		findViewById(AppInfo.getIdIdentifier("backButton")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		String url = intent.getStringExtra(AppConstants.EXTRA_URL);
		if (intent.getBooleanExtra(AppConstants.EXTRA_IS_TXT_FILE, false)) {
			loadTextFile(url);
		} else {
			mWebView.loadUrl(url);
		}
	}

	/**
	 * A text file names no charset, so it is decoded here: as UTF-8 when that is valid, else as
	 * Shift_JIS.
	 */
	private void loadTextFile(String url) {
		String text = "";
		try {
			File file = new File(url.substring("file://".length()));
			// The whole file is read into one array, so its length must fit in an int.
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			try {
				// A decoder from newDecoder reports malformed input by throwing
				// CharacterCodingException rather than replacing it, and that exception is what
				// sends non-UTF-8 bytes to the Shift_JIS fallback.
				text = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString();
			} catch (CharacterCodingException e) {
				text = new String(data, "Shift_JIS");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException text stays empty, so a blank page is shown; the url is still passed as
		// the base URL.
		mWebView.loadDataWithBaseURL(url, text, "text/plain", "UTF-8", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsBackKeyPushed = false;
		Util.resumeMediaPlayer();
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// When the screen is being left by Back, Util.pauseMediaPlayer is not called here.
		if (!mIsBackKeyPushed)
			Util.pauseMediaPlayer();
		mWebView.onPause();
	}

	@Override
	public void onBackPressed() {
		// A fullscreen custom view, such as HTML5 video, is closed before any step back through
		// the page history.
		if (mWebView.inCustomView()) {
			mWebView.hideCustomView();
		} else if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			mIsBackKeyPushed = true;
			super.onBackPressed();
		}
	}
}
