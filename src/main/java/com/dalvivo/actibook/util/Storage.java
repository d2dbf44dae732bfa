/*
 * Builds and creates the directory tree that caches book files, placing it either on external (SD
 * card) storage or in the activity's internal cache directory. The constructor taking a user id
 * and region number reads a stored preference to choose the location, and falls back to phone
 * storage with an alert when the card is not mounted. The chosen root is kept in mCacheDir, and
 * the page, zoom, thumbnail, text, pen and system path builders append fixed subdirectory names to
 * it, creating directories as they go. Methods taking userid and number rebuild their root on
 * every call instead of reading mCacheDir.
 */
package com.dalvivo.actibook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;

import java.io.File;
import java.io.IOException;

public class Storage {
	/**
	 * Read once when the class loads; every SD-card path below starts from this external storage
	 * root.
	 */
	public final static String SD_CARD_DIR = Environment
			.getExternalStorageDirectory().getPath();
	private Activity mActivity;
	/**
	 * Picks the SD branch in getCacheDir(userid, number) and getSDCardCacheMovieDir;
	 * getCacheDirRetry deliberately takes the opposite branch.
	 */
	private boolean mIsSDCard = false;
	public final static String PAGE_DIR = "p";
	public final static String ZOOM_PAGE_DIR = "z";
	public final static String THUMBNAIL_DIR = "t";
	public final static String HD_IMAGE_DIR = "h";
	public final static String SYSTEM_DIR = "system";
	public final static String PEN_IMAGE_DIR = "penimage";
	public final static String PAGE_TEXT_DIR = "text";

	/**
	 * Assigned by the two constructors that resolve a directory; getCacheDir() and every per-page
	 * path builder read it.
	 */
	private String mCacheDir;

	/**
	 * Only records the storage choice: mCacheDir is not assigned here, and AppInfo's resources and
	 * package name are not set.
	 */
	public Storage(Activity activity, Boolean isSDCard) {
		mActivity = activity;
		mIsSDCard = isSDCard;
	}

	public Storage(Activity activity, String cacheDir) {

		mActivity = activity;
		mCacheDir = cacheDir;
		// AppInfo must hold resources and package name before any path builder calls
		// AppInfo.getPackageName or isExistInternalStorage reads its string array.
		AppInfo.setResources(mActivity.getResources());
		AppInfo.setPackageName(mActivity.getPackageName());
		createDirIfNotExists(mCacheDir);
	}

	public Storage(Activity activity, String userid, int number) {
		mActivity = activity;
		SharedPreferences prf = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor e = prf.edit();
		mIsSDCard = prf.getBoolean(AppConstants.SP_IS_SD_CARD, false);
		AppInfo.setResources(mActivity.getResources());
		AppInfo.setPackageName(mActivity.getPackageName());
		// When the preference asks for the card but it is not mounted, the preference is reset and
		// committed, so later instances start on phone storage, and the user is told where data
		// will go.
		if (mIsSDCard == true && isSDCardMounted() == false) {
			mIsSDCard = false;
			e.putBoolean(AppConstants.SP_IS_SD_CARD, false);
			e.commit();
			new AlertDialog.Builder(mActivity)
					.setMessage(
							AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
					.setPositiveButton(AppInfo.getString("util_ok"), null)
					.show();
		}
		if (mIsSDCard) {
			mCacheDir = getSDCardCacheDir(userid, number);
		} else {
			mCacheDir = getBodyCacheDir(userid, number);
		}
		AppInfo.setResources(mActivity.getResources());
		AppInfo.setPackageName(mActivity.getPackageName());
		createDirIfNotExists(mCacheDir);
	}

	/**
	 * On listed devices the card counts as mounted only if LOST.DIR exists under external_sd;
	 * other devices rely on the standard MEDIA_MOUNTED state.
	 */
	public boolean isSDCardMounted() {
		if (isExistInternalStorage()) {
			return FileCache.isExists(SD_CARD_DIR + "/external_sd/LOST.DIR/");
		} else {
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		}
	}

	// True when this device is listed as one whose SD card is mounted under external_sd
	public boolean isExistInternalStorage() {
		// Build.DEVICE is compared with exact, case-sensitive equality against each entry of the
		// array resource.
		String[] internalDeviceNames = AppInfo
				.getStringArray("get_internal_sd_device_name");

		for (int i = 0; i < internalDeviceNames.length; i++) {
			if (Build.DEVICE.equals(internalDeviceNames[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * mkdirs also creates missing parents; the .nomedia file stops the media scanner from indexing
	 * cached images, and createNewFile does nothing when it already exists.
	 */
	private final void createDirIfNotExists(String dir) {
		File d = new File(dir);
		if (!d.exists()) {
			d.mkdirs();
		}
		File nomedia = new File(dir + "/" + ".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout is root/[region]/[userid]: for example, number 3 and userid "u1" on an unlisted
	 * device give SD_CARD_DIR/<package>/SINGAPORE_FILE_DIR/u1. Numbers other than 2, 3 or 4 add no
	 * region segment, and a null or empty userid stops at the region level.
	 */
	public final String getSDCardCacheDir(String userid, int number) {
		StringBuffer buf = new StringBuffer();

		if (isExistInternalStorage()) {
			buf.append(SD_CARD_DIR + "/external_sd/"
					+ AppInfo.getPackageName());
		} else {
			buf.append(SD_CARD_DIR + "/" + AppInfo.getPackageName());
		}

		if (number == 3) {
			buf.append("/");
			buf.append(AppConstants.SINGAPORE_FILE_DIR);
		} else if (number == 4) {
			buf.append("/");
			buf.append(AppConstants.CHINA_FILE_DIR);
		} else if (number == 2) {
			buf.append("/");
			buf.append(AppConstants.TAIWAN_FILE_DIR);
		}
		// The region level is created before the userid segment is appended, so both levels exist
		// on return.
		createDirIfNotExists(buf.toString());
		if (userid != null && !"".equals(userid)) {
			buf.append("/");
			buf.append(userid);
		}
		createDirIfNotExists(buf.toString());
		return buf.toString();
	}

	/**
	 * Unlike getSDCardCacheDir, listed devices use external_sd only when mIsSDCard is true; every
	 * other case uses the primary external root.
	 */
	public final String getSDCardCacheMovieDir(String userid, int number) {
		StringBuffer buf = new StringBuffer();

		if (isExistInternalStorage()) {
			if (mIsSDCard) {
				buf.append(SD_CARD_DIR + "/external_sd/"
						+ AppInfo.getPackageName());

			} else {
				buf.append(SD_CARD_DIR + "/" + AppInfo.getPackageName());
			}
		} else {
			buf.append(SD_CARD_DIR + "/" + AppInfo.getPackageName());
		}

		if (number == 3) {
			buf.append("/");
			buf.append(AppConstants.SINGAPORE_FILE_DIR);
		} else if (number == 4) {
			buf.append("/");
			buf.append(AppConstants.CHINA_FILE_DIR);
		} else if (number == 2) {
			buf.append("/");
			buf.append(AppConstants.TAIWAN_FILE_DIR);
		}
		createDirIfNotExists(buf.toString());
		if (userid != null && !"".equals(userid)) {
			buf.append("/");
			buf.append(userid);
		}
		createDirIfNotExists(buf.toString());
		return buf.toString();
	}

	/**
	 * On listed devices the card lives under external_sd, so the primary external root serves as
	 * phone storage; other devices use the activity's internal cache directory.
	 */
	public final String getBodyCacheDir(String userid, int number) {
		StringBuffer buf = new StringBuffer();

		if (isExistInternalStorage()) {
			buf.append(SD_CARD_DIR + "/" + AppInfo.getPackageName());
		} else {
			buf.append(mActivity.getCacheDir().toString());
		}

		if (number == 3) {
			buf.append("/");
			buf.append(AppConstants.SINGAPORE_FILE_DIR);
		} else if (number == 4) {
			buf.append("/");
			buf.append(AppConstants.CHINA_FILE_DIR);
		} else if (number == 2) {
			buf.append("/");
			buf.append(AppConstants.TAIWAN_FILE_DIR);
		}
		createDirIfNotExists(buf.toString());
		if (userid != null && !"".equals(userid)) {
			buf.append("/");
			buf.append(userid);
		}
		createDirIfNotExists(buf.toString());
		return buf.toString();
	}

	public final String getCacheDir(String userid, int number) {
		if (mIsSDCard) {
			return getSDCardCacheDir(userid, number);
		} else {
			return getBodyCacheDir(userid, number);
		}
	}

	/**
	 * Recreates the directory in case it was removed after construction.
	 */
	public final String getCacheDir() {
		createDirIfNotExists(mCacheDir);
		return mCacheDir;
	}

	public final String getCachePath(String filename) {
		return getCacheDir() + "/" + filename;
	}

	/**
	 * Unlike the int overload, this does not create the p subdirectory.
	 */
	public final String getCachePagePath(String filename) {
		return getCacheDir() + "/" + PAGE_DIR + "/" + filename;
	}

	public final String getCachePagePath(int pageNo) {
		String dir = getCacheDir() + "/" + PAGE_DIR;
		createDirIfNotExists(dir);
		// For example, pageNo 5 gives <cache>/p/g_5.jpg.
		return dir + "/" + "g_" + pageNo + ".jpg";
	}

	/**
	 * Zoom images are grouped per page: <cache>/z/g_<pageNo>/<filename>, with both levels created.
	 */
	public final String getCacheZoomPagePath(int pageNo, String filename) {
		String dir = getCacheDir() + "/" + ZOOM_PAGE_DIR;
		createDirIfNotExists(dir);
		dir = dir + "/" + "g_" + pageNo;
		createDirIfNotExists(dir);
		return dir + "/" + filename;
	}

	public final String getCacheHDZoomPagePath(int pageNo, String filename) {
		String dir = getCacheDir() + "/" + HD_IMAGE_DIR;
		createDirIfNotExists(dir);
		dir = dir + "/" + "g_" + pageNo;
		createDirIfNotExists(dir);
		return dir + "/" + filename;
	}

	public String getCacheThumbnailPath(int pageNo) {
		String dir = getCacheDir() + "/" + THUMBNAIL_DIR;
		createDirIfNotExists(dir);
		return dir + "/" + "g_" + pageNo + ".jpg";
	}

	public String getCacheSystemPath(String filename) {
		String dir = getCacheDir() + "/" + SYSTEM_DIR;
		createDirIfNotExists(dir);

		return dir + "/" + filename;
	}

	public String getCacheLocalHtml5Path(String userid, int number,
			String filename) {
		// The filename becomes a directory that is created and returned, not a file path.
		String dir = getSDCardCacheMovieDir(userid, number) + "/" + SYSTEM_DIR
				+ "/" + filename;
		createDirIfNotExists(dir);

		return dir;
	}

	/**
	 * Only ensures the given path exists as a directory and returns it unchanged.
	 */
	public String getCacheLocalHtml5OtherFilePath(String Path) {

		String dir = Path;
		createDirIfNotExists(dir);

		return dir;
	}

	public String getCacheMoviePath(String userid, int number, String filename) {
		String dir = getSDCardCacheMovieDir(userid, number) + "/" + SYSTEM_DIR;
		createDirIfNotExists(dir);

		return dir + "/" + filename;
	}

	public final String getBodySystemPath(String userid, int number,
			String filename) {
		String dir = getBodyCacheDir(userid, number) + "/" + SYSTEM_DIR;
		createDirIfNotExists(dir);
		return dir + "/" + filename;
	}

	public final String getSDCardSystemPath(String userid, int number,
			String filename) {
		String dir = getSDCardCacheDir(userid, number) + "/" + SYSTEM_DIR;
		createDirIfNotExists(dir);
		return dir + "/" + filename;
	}

	public final String getSDCardMoviePath(String userid, int number,
			String filename) {
		String dir = getSDCardCacheMovieDir(userid, number) + "/" + SYSTEM_DIR;
		createDirIfNotExists(dir);
		return dir + "/" + filename;
	}

	/**
	 * Text files drop the g_ prefix: pageNo 5 gives <cache>/text/5.xml.
	 */
	public final String getCacheTextPath(int pageNo) {
		String dir = getCacheDir() + "/" + PAGE_TEXT_DIR;
		createDirIfNotExists(dir);
		return dir + "/" + pageNo + ".xml";
	}

	/**
	 * Same pattern as text: <cache>/penimage/<pageNo>.png.
	 */
	public String getCachePenPath(int pageNo) {
		String dir = getCacheDir() + "/" + PEN_IMAGE_DIR;
		createDirIfNotExists(dir);
		return dir + "/" + pageNo + ".png";
	}

	/**
	 * Builds the root for the storage opposite to mIsSDCard, so a caller can look in the other
	 * location: the body-style root when true, the SD-style root when false. Region and userid
	 * segments follow the same rules as getSDCardCacheDir.
	 */
	public final String getCacheDirRetry(String userid, int number) {
		StringBuffer buf = new StringBuffer();
		if (mIsSDCard) {

			if (isExistInternalStorage()) {
				buf.append(SD_CARD_DIR + "/" + AppInfo.getPackageName());
			} else {
				buf.append(mActivity.getCacheDir().toString());
			}

		} else {

			if (isExistInternalStorage()) {
				buf.append(SD_CARD_DIR + "/external_sd/"
						+ AppInfo.getPackageName());
			} else {
				buf.append(SD_CARD_DIR + "/" + AppInfo.getPackageName());
			}
		}
		if (number == 3) {
			buf.append("/");
			buf.append(AppConstants.SINGAPORE_FILE_DIR);
		} else if (number == 4) {
			buf.append("/");
			buf.append(AppConstants.CHINA_FILE_DIR);
		} else if (number == 2) {
			buf.append("/");
			buf.append(AppConstants.TAIWAN_FILE_DIR);
		}
		createDirIfNotExists(buf.toString());
		if (userid != null && !"".equals(userid)) {
			buf.append("/");
			buf.append(userid);
		}
		createDirIfNotExists(buf.toString());

		return buf.toString();
	}

	/**
	 * Resolves a file in the alternate location given by getCacheDirRetry.
	 */
	public final String getCachePathRetry(String userid, int number,
			String filename) {
		return getCacheDirRetry(userid, number) + "/" + filename;
	}

}
