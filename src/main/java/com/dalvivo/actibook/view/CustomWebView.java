/*
 * Lets HTML5 video in a WebView go full screen within the same window, by installing a
 * WebChromeClient that swaps the page content for the video view. Showing adds the supplied view
 * to the full-screen frame and remembers it along with its callback. Hiding removes it, brings
 * back the main content and notifies the callback. The owning code uses inCustomView and
 * hideCustomView to check for full screen and to leave it.
 */
package com.dalvivo.actibook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dalvivo.actibook.global.AppInfo;

/**
 * WebView that can show HTML5 video full screen. The full-screen view goes into the
 * "fullscreen_custom_content" frame of the custom_screen layout, while "main_content" is hidden.
 * In a window without that frame (e.g. the store screen) full screen is declined.
 */
public class CustomWebView extends WebView {

	/**
	 * This field is non-null exactly while a video is shown full screen, and both callbacks test
	 * it.
	 */
	private View mCustomView;
	/**
	 * The callback is kept so that hiding can tell WebView that full screen has ended.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private CustomWebChromeClient mWebChromeClient;

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The client is kept in a field so hideCustomView can call it directly.
		mWebChromeClient = new CustomWebChromeClient();
		setWebChromeClient(mWebChromeClient);
	}

	/**
	 * @return true while a video is shown full screen
	 */
	public boolean inCustomView() {
		return mCustomView != null;
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// The frame is looked up from the root view because it sits outside the WebView, in
			// the surrounding layout.
			FrameLayout fullscreen = (FrameLayout) getRootView().findViewById(
					AppInfo.getIdIdentifier("fullscreen_custom_content"));
			// A second request while a video is already showing, or a window without the frame, is
			// declined by calling the callback at once, so WebView leaves full-screen mode.
			if (mCustomView != null || fullscreen == null) {
				callback.onCustomViewHidden();
				return;
			}
			// FILL_PARENT is the older name of MATCH_PARENT, so the video fills the frame.
			fullscreen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			mCustomView = view;
			mCustomViewCallback = callback;
			// Hiding the page content leaves only the video visible.
			getRootView().findViewById(AppInfo.getIdIdentifier("main_content")).setVisibility(View.GONE);
			fullscreen.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			// Repeat calls, for example from WebView and from hideCustomView, do nothing after the
			// first.
			if (mCustomView == null) {
				return;
			}
			FrameLayout fullscreen = (FrameLayout) getRootView().findViewById(
					AppInfo.getIdIdentifier("fullscreen_custom_content"));
			fullscreen.removeView(mCustomView);
			fullscreen.setVisibility(View.GONE);
			// The field is cleared before the callback is notified, so inCustomView already
			// reports false if the callback leads back into this class.
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
			getRootView().findViewById(AppInfo.getIdIdentifier("main_content")).setVisibility(View.VISIBLE);
		}
	}
}
