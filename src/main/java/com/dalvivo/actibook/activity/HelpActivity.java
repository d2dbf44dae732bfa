/*
 * Shows the help screen: an HTML file from the app's assets, named by the help_url string, loaded
 * into a WebView with JavaScript on. It also keeps a static back-key flag, and on resume it
 * releases a media player that LinkListActivity left paused.
 */
package com.dalvivo.actibook.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvivo.actibook.global.AppInfo;

/**
 * ヘルプ画面
 */
public class HelpActivity extends ActiBookBaseActivity {
	/**
	 * Static, so it is shared by all instances; onKeyDown sets it true only for the back key, and
	 * onResume clears it.
	 */
	static Boolean mIsBackKeyPushed = false;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 共通リソースを設定する
		AppInfo.setResources(getResources());
		AppInfo.setPackageName(getPackageName());

		setContentView(AppInfo.getLayoutIdentifier("help"));

	   	WebView wv;  //WebViewの宣言

	   	wv = (WebView)findViewById(AppInfo.getIdIdentifier("webview"));
	   	// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
	   	// a browser.
	   	wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setJavaScriptEnabled(true);
	    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		wv.resumeTimers();
	    wv.loadUrl("file:///android_asset/"+AppInfo.getString("help_url"));
	}




	@Override
	public void onResume() {
		super.onResume();
		mIsBackKeyPushed = false;

		// If LinkListActivity left its static player paused, release it and clear both its fields,
		// so no paused player is carried past this screen.
		if(LinkListActivity.mPaused){
			LinkListActivity.mMP.release();
			LinkListActivity.mMP = null;
			LinkListActivity.mPaused = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			mIsBackKeyPushed = true;
		}else{
			mIsBackKeyPushed = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * True only for ORIENTATION_PORTRAIT; landscape and undefined both give false.
	 */
	final Boolean isPortrait(){
		final int orientation =  getOrientation();
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 画面向きを取得する。
	 * @return Configuration.ORIENTATION_LANDSCAPE = 横モード
	 * @return Configuration.ORIENTATION_PORTRAIT = 縦モード
	 */
	final int getOrientation() {
		Configuration config = getResources().getConfiguration();
		return config.orientation;
	}
}
