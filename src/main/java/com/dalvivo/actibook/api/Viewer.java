/*
 * Launcher for the viewer. A caller creates it with the activity to start from, sets the book and
 * user conditions, and calls start(). start() writes the spread and rich choices to the default
 * preferences and opens RichViewerActivity for the rich style or SlideViewerActivity for any other
 * value, passing the rest as intent extras. Setters only store values, so they may be called in
 * any order before start(), and start() can be called again.
 */
package com.dalvivo.actibook.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.constants.AppConstants;

/**
 * Viewerの起動API
 * The setters collect the launch conditions and start() opens the viewer activity for the turn
 * style with the extras BaseViewerActivity reads.
 */
public class Viewer {

    /** めくり方: 1はリッチ、2はシンプル */
    private static final int TURN_STYLE_RICH = 1;
    /** 表示モード: 3はダウンロードモード */
    private static final int VIEW_MODE_DOWNLOAD = 3;

    private Activity mActivity;
    /**
     * Any value other than TURN_STYLE_RICH, including the unset 0, launches the slide viewer.
     */
    private int mTurnStyle;
    /**
     * The spread view is on unless setIsSpread(false) is called.
     */
    private boolean mIsSpread = true;
    private String mBookUrl;
    private String mUserID;
    private String mUserGroupID;
    private String mBookId;
    /**
     * csid defaults to 1, not 0.
     */
    private int mBookCsid = 1;
    private String mAuthorString;
    private boolean mIsDrm;
    /** null while not set, so that the viewer sees no "is_download_completed" extra */
    private Boolean mIsDownloadCompleted;
    private String mBookPath;
    /**
     * Only VIEW_MODE_DOWNLOAD matters to start(); every other mode sends EXTRA_IS_DOWNLOAD_MODE as
     * false.
     */
    private int mViewMode;
    /**
     * A class name, passed through as a string extra.
     */
    private String mDownloadProcessListener;
    /** 1始まりのページ番号。-1は指定なし */
    private int mPageNo = -1;
    private String mSearchWord;
    private boolean mIsConfigView;
    private boolean mIsDisplayMenu;

    public Viewer(Activity activity) {
        mActivity = activity;
    }

    public void setTurnStyle(int turnStyle) {
        mTurnStyle = turnStyle;
    }

    public void setIsSpread(boolean isSpread) {
        mIsSpread = isSpread;
    }

    public void setBookUrl(String bookUrl) {
        mBookUrl = bookUrl;
    }

    public void setUserID(String userID) {
        mUserID = userID;
    }

    public void setUserGroupID(String userGroupID) {
        mUserGroupID = userGroupID;
    }

    public void setBookId(String bookId) {
        mBookId = bookId;
    }

    public void setBookCsid(int bookCsid) {
        mBookCsid = bookCsid;
    }

    public void setAuthorString(String authorString) {
        mAuthorString = authorString;
    }

    public void setIsDrm(boolean isDrm) {
        mIsDrm = isDrm;
    }

    public void setDownloadCompleted(boolean isDownloadCompleted) {
        mIsDownloadCompleted = isDownloadCompleted;
    }

    public void setBookPath(String bookPath) {
        mBookPath = bookPath;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
    }

    public void setDownloadProcessListener(String listenerClassName) {
        mDownloadProcessListener = listenerClassName;
    }

    public void setPageNo(int pageNo) {
        mPageNo = pageNo;
    }

    public void setSearchWord(String searchWord) {
        mSearchWord = searchWord;
    }

    public void setConfigView(boolean isConfigView) {
        mIsConfigView = isConfigView;
    }

    public void setDisplayMenuNavigator(boolean isDisplayMenu) {
        mIsDisplayMenu = isDisplayMenu;
    }

    /**
     * Viewerを起動する
     * */
    public void start() throws Viewer_Exception {
        // The viewer reads the spread and rich choices from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putBoolean(AppConstants.SP_IS_SPREAD, mIsSpread)
                .putBoolean(AppConstants.SP_IS_RICH, mTurnStyle == TURN_STYLE_RICH)
                .commit();

        // The preferences are committed before this, since commit() returns only after the write.
        Intent intent = new Intent(mActivity, (mTurnStyle == TURN_STYLE_RICH) ? RichViewerActivity.class : SlideViewerActivity.class);
        intent.putExtra(AppConstants.EXTRA_BOOK_URL, mBookUrl);
        intent.putExtra(AppConstants.EXTRA_BOOK_ID, mBookId);
        intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mBookCsid);
        intent.putExtra(AppConstants.EXTRA_BOOK_PATH, mBookPath);
        intent.putExtra(AppConstants.EXTRA_USER_ID, mUserID);
        intent.putExtra(AppConstants.EXTRA_USERGROUP_ID, mUserGroupID);
        intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mAuthorString);
        intent.putExtra(AppConstants.EXTRA_IS_DRM, mIsDrm);
        intent.putExtra(AppConstants.EXTRA_IS_DOWNLOAD_MODE, mViewMode == VIEW_MODE_DOWNLOAD);
        if (mIsDownloadCompleted != null) {
            intent.putExtra(AppConstants.EXTRA_IS_DOWNLOAD_COMPLETED, mIsDownloadCompleted.booleanValue());
        }
        intent.putExtra(AppConstants.EXTRA_DOWNLOAD_PROCESS_LISTENER_CLASS, mDownloadProcessListener);
        // Callers give a 1-based page, the viewer keeps a zero-based index (-1 for none).
        intent.putExtra(AppConstants.EXTRA_PAGE_NO, (mPageNo > 0) ? mPageNo - 1 : -1);
        intent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, mSearchWord);
        intent.putExtra(AppConstants.EXTRA_IS_CONFIG_VIEW, mIsConfigView);
        intent.putExtra(AppConstants.EXTRA_IS_DISPLAY_MENU, mIsDisplayMenu);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException is unchecked; it is wrapped so callers get the checked
            // Viewer_Exception with the original cause.
            throw new Viewer_Exception("viewer activity not found", e);
        }
    }
}
