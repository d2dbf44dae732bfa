/*
 * Static helpers shared across the app: the device identity used as the cache key, timestamps, the
 * status bar height, recursive cleanup of views and files, and the play and pause bookkeeping of
 * three media players. The players and their paused flags are static fields of BaseViewerActivity
 * and LinkListActivity. These helpers both read and write those flags, so a flag set by a pause
 * here is what a later resume tests. Pausing records which sources were playing, and
 * resumeMediaPlayer then restarts just one of them by priority. Cache deletion walks a book
 * directory and keeps a list of named top-level entries.
 */
package com.dalvivo.actibook.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.constants.AppConstants;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;

public class Util {

	/**
	 * Used when the device has no ANDROID_ID, so the key stays the same on every call.
	 */
	private static final String DEFAULT_DEVICE_ID = "0000000000000000";

	/**
	 * 端末IDを取得します。暗号化されたキャッシュを読み書きするキーとして使われます。
	 *
	 * @return ANDROID_ID。取得できない場合は固定値
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || "".equals(id)) {
			id = DEFAULT_DEVICE_ID;
		}
		return id;
	}

	/**
	 * 現在時刻を取得します（購入時刻・最終閲覧時刻）
	 *
	 * @return エポックミリ秒の数字文字列。数値順に並べると時刻順になる
	 */
	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * ステータスバーの高さ(px)を取得します。ステータスバーのない機種では0を返します。
	 */
	public static float getStatusBarHeight() {
		// Models named in the comma-separated AppConstants.TAB_NOSTATUSBAR_MODEL_LIST are treated
		// as having no status bar; the match is on the exact Build.MODEL string, with case and
		// spaces counting.
		if (Arrays.asList(AppConstants.TAB_NOSTATUSBAR_MODEL_LIST.split(",")).contains(Build.MODEL)) {
			return 0;
		}
		// Resources.getSystem gives the framework's own resources, so the lookup finds the
		// platform's dimension rather than one defined by the app.
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no resource of that name exists, so such a platform gives a
		// height of 0.
		if (id == 0) {
			return 0;
		}
		// getDimensionPixelSize converts the dimension to whole pixels for the current density;
		// for example, 25dp at density 2.0 gives 50.
		return res.getDimensionPixelSize(id);
	}

	/**
	 * 端末のSDKバージョンを取得します
	 */
	public static int getDeviceAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Viewに設定された画像を解放します。ViewGroupの場合は子Viewも解放して取り除きます。
	 * A null view (findViewById in onDestroy) does nothing.
	 */
	public static void cleanupView(View view) {
		if (view == null) {
			return;
		}
		// Clearing the callback drops the drawable's reference back to the view, so a drawable
		// that is kept elsewhere does not hold the view and its context in memory.
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		// Detaching the image lets its bitmap be collected once nothing else refers to it.
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are cleaned before the group removes them, so nested groups are emptied
			// from the leaves upward.
			for (int i = 0; i < group.getChildCount(); i++) {
				cleanupView(group.getChildAt(i));
			}
			// An AdapterView does not support removeAllViews.
			if (!(group instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/**
	 * ファイルを削除します。ディレクトリの場合は中身ごと削除します。存在しない場合は何もしません。
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			// listFiles returns null on an I/O error or for an unreadable directory; then only the
			// delete below is attempted, and it fails on a non-empty directory.
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					deleteFile(children[i]);
				}
			}
		}
		// Children are deleted first because File.delete removes only empty directories; its
		// boolean result is ignored, so a failed delete goes unnoticed.
		file.delete();
	}

	/**
	 * 本棚から書籍を削除するときにキャッシュを削除します。指定したファイルは残します。
	 *
	 * @param dir 書籍のキャッシュディレクトリ（ディレクトリ自体は残す）
	 * @param fileNames 残すファイル名（ディレクトリ直下のもの）
	 */
	public static void deleteFileDistinctSpecifiedFiles(File dir, String[] fileNames) {
		// An empty directory list means no subdirectory is kept, so every one of them, penimage
		// included, is deleted.
		deleteFilesExcept(dir, fileNames, new String[0]);
	}

	/**
	 * Noキャッシュの書籍のキャッシュを削除します。指定したファイルは残します。
	 * The pen drawings (penimage/) are the user's own data, not a cache of the server's files, so
	 * they are kept as well; a no-cache book is cleaned on every open and close of the viewer.
	 *
	 * @param dir 書籍のキャッシュディレクトリ（ディレクトリ自体は残す）
	 * @param fileNames 残すファイル名（ディレクトリ直下のもの）
	 */
	public static void deleteFileDistinctSpecifiedFilesForNoCache(File dir, String[] fileNames) {
		deleteFilesExcept(dir, fileNames, new String[]{Storage.PEN_IMAGE_DIR});
	}

	/**
	 * Deletes everything directly under dir except the files named in fileNames and the
	 * directories named in dirNames. dir itself stays. A missing dir does nothing.
	 */
	private static void deleteFilesExcept(File dir, String[] fileNames, String[] dirNames) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			File child = children[i];
			// Files and directories are checked against separate lists, so a directory that
			// happens to be named like a kept file (a folder called cover.png, say) is still
			// deleted.
			String[] keep = child.isDirectory() ? dirNames : fileNames;
			// Names are compared exactly, with case counting, and only at the top level; a kept
			// name deeper down gives no protection.
			if (!Arrays.asList(keep).contains(child.getName())) {
				deleteFile(child);
			}
		}
	}

	/**
	 * 直URL登録のurlprmをデコードします（URLエンコード）。nullの場合はnullを返します。
	 */
	public static String decodeUrl(String url) {
		if (url == null) {
			return null;
		}
		try {
			// URLDecoder turns '+' into a space and %XX sequences into UTF-8 bytes; for example,
			// "a%20b+c" becomes "a b c".
			return URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// A malformed escape such as a lone '%' makes decode throw IllegalArgumentException,
			// and the input is then returned undecoded.
			return url;
		}
	}

	/**
	 * 再生中のBGM・ページ音楽・リンク音声を一時停止します
	 */
	public static void pauseMediaPlayer() {
		// BGM is paused through its own helper, which sets BaseViewerActivity.mPaused.
		pauseBgmMediaPlayer();
		try {
			// isPlaying throws IllegalStateException on a released player, and the catch keeps
			// that from escaping. The paused flag is set only when a pause actually happened, so a
			// resume restarts only what was playing.
			if (BaseViewerActivity.mPageMusic != null && BaseViewerActivity.mPageMusic.isPlaying()) {
				BaseViewerActivity.mPageMusic.pause();
				BaseViewerActivity.mPageMusicPaused = true;
			}
		} catch (IllegalStateException e) {
			// released player
		}
		try {
			// The link sound follows the same pattern; its flag marks it for
			// resumeLinkMediaPlayer.
			if (LinkListActivity.mMP != null && LinkListActivity.mMP.isPlaying()) {
				LinkListActivity.mMP.pause();
				LinkListActivity.mPaused = true;
			}
		} catch (IllegalStateException e) {
			// released player
		}
	}

	/**
	 * 一時停止していた音源を再開します。
	 * Only one source is resumed, in the order link sound, page music, BGM, so that two never play
	 * together. The others stay paused and resume when the one before them ends; while a link sound
	 * plays, nothing is resumed.
	 */
	public static void resumeMediaPlayer() {
		// Example: if the link sound and the BGM are both paused, only the link sound restarts
		// here. The BGM flag stays set until a later call finds the link player neither paused nor
		// playing.
		if (LinkListActivity.mMP != null && LinkListActivity.mPaused) {
			resumeLinkMediaPlayer();
		} else if (LinkListActivity.mMP != null && LinkListActivity.mMP.isPlaying()) {
			// the others resume when the link sound ends (its completion calls this again)
		} else if (BaseViewerActivity.mPageMusic != null && BaseViewerActivity.mPageMusicPaused) {
			resumePageMusicMediaPlayer();
		} else {
			// This branch is reached when no link sound or page music is pending.
			// resumeBgmMediaPlayer checks the BGM flag itself, so nothing happens if the BGM was
			// not paused.
			resumeBgmMediaPlayer();
		}
	}

	/**
	 * 再生中のBGMを一時停止します
	 */
	public static void pauseBgmMediaPlayer() {
		try {
			if (BaseViewerActivity.mMPBGM != null && BaseViewerActivity.mMPBGM.isPlaying()) {
				BaseViewerActivity.mMPBGM.pause();
				BaseViewerActivity.mPaused = true;
			}
		} catch (IllegalStateException e) {
			// released player
		}
	}

	/**
	 * 一時停止していたBGMを再開します。
	 * The flag is cleared only when start succeeds: after stop and release it stays set, and the
	 * viewer relies on that to not stop the released player again.
	 */
	public static void resumeBgmMediaPlayer() {
		if (BaseViewerActivity.mPaused && BaseViewerActivity.mMPBGM != null) {
			try {
				BaseViewerActivity.mMPBGM.start();
				BaseViewerActivity.mPaused = false;
			} catch (IllegalStateException e) {
				// stopped or released player
			}
		}
	}

	/**
	 * 一時停止していたリンク音声を再開します
	 */
	public static void resumeLinkMediaPlayer() {
		if (LinkListActivity.mMP != null && LinkListActivity.mPaused) {
			try {
				// start continues from the paused position. The flag is cleared only after start
				// returns, so a start that throws leaves it set.
				LinkListActivity.mMP.start();
				LinkListActivity.mPaused = false;
			} catch (IllegalStateException e) {
				// stopped or released player
			}
		}
	}

	/**
	 * 一時停止中または再生中のページ音楽を再開します
	 */
	public static void resumePageMusicMediaPlayer() {
		try {
			if (BaseViewerActivity.mPageMusic != null
					&& (BaseViewerActivity.mPageMusicPaused || BaseViewerActivity.mPageMusic.isPlaying())) {
				BaseViewerActivity.mPageMusic.start();
				BaseViewerActivity.mPageMusicPaused = false;
			}
		} catch (IllegalStateException e) {
			// stopped or released player
		}
	}

	/**
	 * リンクとページ音楽を解放します（BGMはそのまま）
	 */
	public static void releaseLinkAndPageMusic() {
		// The field is set to null after release, so later checks in this class find no player
		// instead of a released one.
		if (LinkListActivity.mMP != null) {
			LinkListActivity.mMP.release();
			LinkListActivity.mMP = null;
			LinkListActivity.mPaused = false;
		}
		if (BaseViewerActivity.mPageMusic != null) {
			// The flag is reset along with the player, so no resume tries to start page music that
			// no longer exists; the BGM is left as it is.
			BaseViewerActivity.mPageMusicPaused = false;
			BaseViewerActivity.mPageMusic.release();
			BaseViewerActivity.mPageMusic = null;
		}
	}
}
