/*
 * Holds process-wide static values (book height and width, status bar height, the app's Resources
 * and package name) and turns resource names into ids through Resources.getIdentifier.
 * setResources and setPackageName must run before any identifier or string lookup, because those
 * methods read the static fields directly and a null res fails on first use.
 */
package com.dalvivo.actibook.global;

import android.content.res.Resources;

public class AppInfo {
	
	/*
	 * book information
	 */
	static int bookHi;
	public static final int getBookHi() {
		return bookHi;
	}
	public static final void setBookHi(int bookHi) {
		AppInfo.bookHi = bookHi;
	}
	
	static int bookWi;
	public static final int getBookWi() {
		return bookWi;
	}
	public static final void setBookWi(int bookWi) {
		AppInfo.bookWi = bookWi;
	}
	
	/*
	 * status bar height
	 */
	private static float statusBarHeight = 0.0f;
	
	public static float getStatusBarHeight() {
		return statusBarHeight;
	}
	
	public static void setStatusBarHeight(float statusBarHeight) {
		AppInfo.statusBarHeight = statusBarHeight;
	}
	
	/*
	 * resources
	 */
	static Resources res;
	public static Resources getResources() {
		return res;
	}
	
	public static void setResources(Resources res) {
		AppInfo.res = res;
	}
	
	/*
	 * package name
	 */
	static String packageName;
	
	public static String getPackageName() {
		return packageName;
	}
	public static void setPackageName(String packageName) {
		AppInfo.packageName = packageName;
	}
	
	/*
	 * getIdentifier
	 */
	public static int getIdentifier(String str, String identifier) {
		return res.getIdentifier(str, identifier, packageName);
	}
	
	public static int getLayoutIdentifier(String str) {
		return getIdentifier(str, "layout");
	}
	
	public static int getIdIdentifier(String str) {
		return getIdentifier(str, "id");
	}
	
	public static int getDrawableIdentifier(String str) {
		return getIdentifier(str, "drawable");
	}
	
	public static int getStringIdentifier(String str) {
		return getIdentifier(str, "string");
	}
	
	/**
	 * A name with no string resource gives id 0, and Resources.getString then throws
	 * Resources.NotFoundException.
	 */
	public static String getString(String str) {
		return res.getString(getStringIdentifier(str));
	}

	public static int getAnimIdentifier(String str) {
		return getIdentifier(str, "anim");
	}
	
	public static String[] getStringArray(String str) {
		return res.getStringArray(getIdentifier(str, "array"));
	}
}
