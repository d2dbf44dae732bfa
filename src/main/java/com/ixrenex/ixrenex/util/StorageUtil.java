/*
 * Works out where a book's cache lives and builds the matching Storage. getStorageInstance must
 * run first, because it stores the activity in a static field that getSDCardCacheDir and
 * getBodyCacheDir dereference. It also loads the saved SD-card preference, and if the card was
 * chosen but is not mounted it resets that preference, alerts the user and uses the body cache
 * instead. Both path builders follow one pattern: a root, the package name, an optional region
 * folder chosen by csid, then the book id.
 */
package com.ixrenex.ixrenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ixrenex.ixrenex.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;

public class StorageUtil {

	/**
	 * Static state shared by all callers; each getStorageInstance call overwrites it, so paths
	 * built later use the latest activity.
	 */
	private static Activity mActivity;
	
	private static SharedPreferences mSharedPreferences;
	
	/**
	 * Whether the card was chosen, as read from preferences, and set back to false when the card
	 * is missing.
	 */
	private static boolean mIsSDCard =  false;
	
	/**
	 * SDカード接続確認
	 * @return 結果
	 */
	public static boolean isSDCardMounted() {
	    
	    boolean isMounted;
	    
	    // A device listed as having internal storage counts as mounted only when the
	    // external_sd/LOST.DIR folder exists; other devices rely on Environment reporting
	    // MEDIA_MOUNTED.
	    if (isExistInternalStorage() == true) {
	        if (FileCache.isExists(Storage.SD_CARD_DIR + "/external_sd/LOST.DIR/") == true) {
	            isMounted = true;
	        } else {
	            isMounted = false;
	        }
	    } else {
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	            isMounted = true;
	        } else {
	            isMounted = false;
	        }
	    }
	    
		return isMounted;
	}
	
	public static boolean isExistInternalStorage() {
        
	    boolean isExists = false;
	    
	    String[] strs = AppInfo.getStringArray("get_internal_sd_device_name");
		   // Matches Build.DEVICE exactly against each listed name; an empty array means no device
		   // qualifies.
		   for(int i = 0; i < strs.length; i++)
		   {
			   if(Build.DEVICE.equals(strs[i])==true)
			   {
				   isExists = true;
				   break;
			   }
		   }


	    
	    return isExists;
	}
	
	/***
	 * SDカードのキャッシュ保存先取得
	 * @param bookId
	 * @param bookCsid
	 * @return path
	 */
	public static final String getSDCardCacheDir(String bookId, int bookCsid) {

		StringBuffer sbSDCardPath = new StringBuffer();

		sbSDCardPath.append(Storage.SD_CARD_DIR);

		//内部SDカードの場合
		if (isExistInternalStorage() == true) {
		    // On listed devices the card sits under external_sd. For a csid matching none of the
		    // three regions and bookId "123", the path is SD_CARD_DIR + "/external_sd/" + package
		    // name + "/123".
		    sbSDCardPath.append("/external_sd");
		}

		sbSDCardPath.append("/");
		sbSDCardPath.append(mActivity.getPackageName());

		// At most one region folder is added, and any other csid adds none.
		if (bookCsid == AppConstants.Singapore) {
			sbSDCardPath.append("/");
			sbSDCardPath.append(AppConstants.SINGAPORE_FILE_DIR);
		} else if (bookCsid == AppConstants.China) {
			sbSDCardPath.append("/");
			sbSDCardPath.append(AppConstants.CHINA_FILE_DIR);
		} else if (bookCsid == AppConstants.Taiwan) {
			sbSDCardPath.append("/");
			sbSDCardPath.append(AppConstants.TAIWAN_FILE_DIR);
		}

		// A null or empty bookId returns the package or region directory itself.
		if (bookId != null && !"".equals(bookId)) {
			sbSDCardPath.append("/");
			sbSDCardPath.append(bookId);
		}

		return sbSDCardPath.toString();
	}
	
	/**
	 * 保存先指定無し時の再生成先を取得
	 * @param bookId
	 * @param bookCsid
	 * @return path
	 */
	public static final String getBodyCacheDir(String bookId, int bookCsid) {
		StringBuffer sbCacheDir = new StringBuffer();

		//内部SDカードの場合
		if (isExistInternalStorage() == true) {
		    // Listed devices put the body cache under the storage root without external_sd; other
		    // devices use the activity's cache directory.
		    sbCacheDir.append(Storage.SD_CARD_DIR);
		    sbCacheDir.append("/");
		    sbCacheDir.append(mActivity.getPackageName());
		} else {
		    sbCacheDir.append(mActivity.getCacheDir().toString());
		}

		if (bookCsid == AppConstants.Singapore) {
			sbCacheDir.append("/");
			sbCacheDir.append(AppConstants.SINGAPORE_FILE_DIR);
		} else if (bookCsid == AppConstants.China) {
			sbCacheDir.append("/");
			sbCacheDir.append(AppConstants.CHINA_FILE_DIR);
		} else if (bookCsid == AppConstants.Taiwan) {
			sbCacheDir.append("/");
			sbCacheDir.append(AppConstants.TAIWAN_FILE_DIR);
		}

		if (bookId != null && !"".equals(bookId)) {
			sbCacheDir.append("/");
			sbCacheDir.append(bookId);
		}

		return sbCacheDir.toString();
	}
	
	/***
	 * SDカードとスマートフォン保存の場合のストレージを生成
	 * @param activity
	 * @param book_id
	 * @param book_csid
	 * @return 状態に応じたストレージ
	 */
	public static final Storage getStorageInstance(Activity activity, String book_id, int book_csid) {
		
		mActivity = activity;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mIsSDCard = mSharedPreferences.getBoolean(AppConstants.SP_IS_SD_CARD, false);
		
		// Set before isSDCardMounted and the alert below, which read a string array and strings
		// through AppInfo.
		AppInfo.setResources(mActivity.getResources());
		AppInfo.setPackageName(mActivity.getPackageName());
		
		// When the card was chosen but is not mounted, the choice is cleared and committed so
		// later calls skip the alert, and this call falls through to the body cache.
		if (mIsSDCard && !isSDCardMounted()) {
		    mIsSDCard = false;
		    mSharedPreferences.edit().putBoolean(AppConstants.SP_IS_SD_CARD, mIsSDCard).commit();
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		    alertDialogBuilder.setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"));
		    alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), null);
		    alertDialogBuilder.show();
		} 
		
		Storage storage = null;
		if (mIsSDCard) {
			storage = new Storage(activity, getSDCardCacheDir(book_id, book_csid));
		} else {
		    storage = new Storage(activity, getBodyCacheDir(book_id, book_csid));
		}
		
		return storage;
	}
}
