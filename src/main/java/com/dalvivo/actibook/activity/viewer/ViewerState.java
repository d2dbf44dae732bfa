/*
 * Holds the per-book viewer state that BaseViewerActivity reads and writes: book metadata
 * (standard and high-resolution Book), orientation and spread mode, the current page index, touch
 * and zoom flags, and flags for which bitmaps are ready. Page images go through GetPageBitmap,
 * which reads the JPEG cache and, on a miss, queues a download task and returns a placeholder. On
 * a hit it updates the common-bitmap flags and posts bitmapDownloaded to the viewer's handler once
 * the shown page or spread is complete. The spread helpers map any page number to its left and
 * right partner from the cover and binding settings. Forward and back navigation move the index,
 * release the music players and start page video or music. init must run before anything that
 * reads mViewer or mDisplayInfo, and mBook, mStorage and mBookUrl must be set before page bitmaps
 * are requested.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.service.asynctask.PageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.PNGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.ViewerUtil;

import java.util.ArrayList;

/**
 * Fields are package-private and carry no synchronization; only mIsStopped is volatile, and being
 * static it is shared by every instance.
 */
public class ViewerState {
    static String TAG = "ViewerState";
    /**
     * Touch modes stored in mMode, with the distinct values 0, 1 and 2.
     */
    public static final int MODE_NONE = 0x00;
    public static final int MODE_DRAG = 0x01;
    public static final int MODE_ZOOM = 0x02;

    boolean mScrollOver = false;
    boolean mIsDrm;
    boolean mIsTextInfo;
    boolean mIsDoubleTapped;
    boolean mIsSpread;
    boolean mSlideTurnable = true;
    boolean mIsNowPinchIn = false;
    int mTurnCount = 0;

    /**
     * 画像Displayサイズ
     */
    int mPageSize = 3;
    /**
     * ズーム倍率
     */
    int mZoomLevel = 0;
    /**
     * タッチ状態
     */
    int mMode = MODE_NONE;
    /**
     * BitmapFactory.Options
     */
    BitmapFactory.Options mOpt = new BitmapFactory.Options();
    /**
     * Source of resources, the current page view, the overlay views and the handler; assigned only
     * in init.
     */
    BaseViewerActivity mViewer;
    /**
     * Screen size used by isTablet, getPicturesMultiples and the scrollable-area methods; built in
     * init.
     */
    DisplayInfo mDisplayInfo;
    /**
     * Not assigned in this class; it supplies the page and pen cache paths and the
     * storage-availability checks, so it must be set before any page bitmap is requested.
     */
    Storage mStorage;

    /**
     * 書籍ファイル名
     */
    String mBookId;
    /**
     * 書籍のjsonデータ
     */
    Book mBook;

    /**
     * 高解像度書籍のjsonデータ
     */
    Book mHDBook;
    /**
     * 書籍のファイルサーバURL
     */
    String mBookUrl;
    /**
     * DeviceId
     */
    String mKey;

    /**
     * ポインタがスクロールの開始位置
     */
    int mReturnScrollToX = 0;
    int mReturnScrollToY = 0;
    /**
     * 作者名
     */
    String mAuthorString;
    /**
     * 書籍の総ぺージ数
     */
    int mPageCount = 0;

    boolean mIsVisiblePageLink;
    /**
     * 書籍のpk値
     */
    int mBookCsid = 0;
    /**
     * PageBitmapDownLoadClient
     */
    HttpDownloadManager mPageBitmapDownloadManager = new HttpDownloadManager();
    /**
     * PageBitmapDownLoadClient
     */
    HttpDownloadManager mDetailPageBitmapDownloadManager = new HttpDownloadManager();
    /**
     * PageBitmapDownLoadClient
     */
    HttpDownloadManager mHDPageBitmapDownloadManager = new HttpDownloadManager();
    /**
     * 現在表示しているページ番号
     */
    int mDisplayId;
    /**
     * 現在表示している書籍の１ページあたりのページ数
     */
    int mPerPageNo;
    /**
     * sdcardを読込先にするか否か
     */
    boolean mIsSDCard;

    /**
     * メニューを表示するかしないか
     */
    boolean mIsVisibleMenu = false;

    boolean mIsPageTurning;

    /**
     * マイブック書籍一覧画面から書籍をタップした時にkeyは付与しない
     */
    boolean mIsBackKeyPushed;

    boolean mIsTurning;
    /**
     * 状態管理フラグ
     */
    static volatile boolean mIsStopped;

    boolean mIsChildEvent = false;

    boolean mIsSingleTap = false;
    PointF startChild = new PointF();

    /**
     * 現在の画像の拡大倍率
     */
    float mPrePostScale;

    PointF mMidPoint = new PointF();
    boolean mStepping;
    boolean mIsTurningPage;
    /**
     * 書籍の見開き設定（左）
     */
    boolean mBackPage = false;
    /**
     * 共通ビットマップ描画済みかどうかのフラグ
     */
    boolean mHasGetCommonBitmap = false;
    /**
     * 共通ビットマップの左ページ描画済みかどうかのフラグ
     */
    boolean mHasGetCommonLeftBitmap = false;
    /**
     * 共通ビットマップの右ページ描画済みかどうかのフラグ
     */
    boolean mHasGetCommonRightBitmap = false;
    /**
     * 詳細ビットマップ描画済みかどうかのフラグ
     */
    boolean mHasGetDetailBitmap = false;

    /**
     * 4M以上ビットマップ画像描画済みかどうかのフラグ
     */
    boolean mHasGetHDBitmap = false;
    /**
     * 4m以上用のHorizontalPageNumberArray(分割数を決める)
     */
    int[] mHDDivPerPageArray = new int[2];

    boolean mIsRich = false;
    boolean mIsConfigView = false;
    boolean mIsDownloadMode = false;

    static final float MIN_LENGTH = 30.0f;

    /**
     * Replaced with a fresh list from BookmarkModel on every isBookmarked call.
     */
    ArrayList<Bookmark> mBookmarks;
    /**
     * Rows are width, height and density; getPicturesMultiples scans them in order and takes the
     * density of the first row the display strictly exceeds.
     */
    public static final int[][] PictureInformation = {
            //Width,Height,密度
            {1080, 1440, 3}, {360, 480, 3}
    };


    /**
     * Viewerステータスインスタンス初期化
     *
     * @param baseViewerActivity
     */
    public void init(BaseViewerActivity baseViewerActivity) {
        // Assigned first because getDeviceId and DisplayInfo below both take the activity.
        mViewer = baseViewerActivity;
        mDisplayId = 0;

        // Device id, later passed as the key to JPEGFileCache, PNGFileCache and every
        // PageBitmapDownloadTask.
        mKey = Util.getDeviceId(mViewer);

        // Screen metrics are captured once here, together with the status bar height.
        mDisplayInfo = new DisplayInfo(mViewer, AppInfo.getStatusBarHeight());
        mIsTextInfo = false;

        mIsSpread = false;

        mIsDoubleTapped = false;

        mIsSDCard = false;

        mIsVisiblePageLink = false;

        mIsTurning = false;
        mIsBackKeyPushed = false;

        // mIsStopped is static, so this clears the flag for every ViewerState, not just this one.
        mIsStopped = false;

        // Resets the page-size multiplier to 3; initPageSize can only lower it to 2, so it has to
        // be called after init and after mHDBook is set.
        mPageSize = 3;
    }

    /**
     * 縦画面か否かを判別します
     *
     * @return true:縦画面 false:横画面
     */
    public final Boolean isPortrait() {
        // Orientation is read fresh on each call, so rotation is picked up without caching. For a
        // square or undefined orientation both isPortrait and isLandscape return false, and
        // methods that branch on "isPortrait() || !mIsSpread" then "else if isLandscape()" take
        // neither branch.
        return (getOrientation() == Configuration.ORIENTATION_PORTRAIT) ? true : false;
    }

    /**
     * 横画面か否かを判別します
     *
     * @return true:横画面 false:そのほか
     */
    public final Boolean isLandscape() {
        return (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
    }

    /**
     * 現在の画面の向きを取得します
     *
     * @return 現在の画面の向き
     */
    public final int getOrientation() {
        return mViewer.getResources().getConfiguration().orientation;
    }

    /**
     * 現在の拡大率を取得
     *
     * @return 現在の拡大率
     */
    public float getCurrentScale() {
        // Delegates to the activity's current page view, which must be non-null.
        return mViewer.mCurrentPageView.getCurrentScale();
    }

    /**
     * 高解像度書籍かどうかを判定します
     *
     * @return true:高解像度です。false:高解像度ではない
     */
    public boolean isHasHDBook() {
        // A high-resolution book counts only when mHDBook is present and its zoomhd folder name is
        // non-empty; the folder name itself must be non-null.
        if (mHDBook != null && !mHDBook.getZoomhdFolder().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * ページサイズの初期化
     */
    public void initPageSize() {
        // Only ever lowers the multiplier; nothing here sets it back to 3 when the HD book goes
        // away.
        if (isHasHDBook()) {
            mPageSize = 2;
        }
    }


    /**
     * 原書サイズのW値を取得します
     *
     * @return 書式サイズのW値
     */
    public final float getBookStandardWf() {
        // Uses the standard book's W. When W is null it falls back to parsing the divW string,
        // which throws NumberFormatException if that text is not numeric.
        return (mBook.getW() != null) ? mBook.getW().floatValue() : Float.parseFloat(mBook.getDivW());
    }

    /**
     * 書籍サイズのW値を取得します
     *
     * @return 書式サイズのW値
     */
    public final float getBookWf() {
        // Prefers the HD book's width whenever isHasHDBook is true, and then mHDBook.getW must be
        // non-null; otherwise it falls back like getBookStandardWf.
        return (isHasHDBook()) ? mHDBook.getW().floatValue() : ((mBook.getW() != null) ? mBook.getW().floatValue() : Float.parseFloat(mBook.getDivW()));
    }

    /**
     * 原書サイズのH値を取得します
     *
     * @return 書式サイズのH値
     */
    public final float getBookStandardHf() {
        // Same fallback as the width: H if present, otherwise divH parsed as a float.
        return (mBook.getH() != null) ? mBook.getH().floatValue() : Float.parseFloat(mBook.getDivH());
    }

    /**
     * 書籍サイズのH値を取得します
     *
     * @return 書式サイズのH値
     */
    public final float getBookHf() {
        return (isHasHDBook()) ? mHDBook.getH().floatValue() : ((mBook.getH() != null) ? mBook.getH().floatValue() : Float.parseFloat(mBook.getDivH()));
    }

    /**
     * 原書サイズのW値を取得します
     *
     * @return 書式サイズのW値
     */
    public final int getBookStandardWi() {
        // intValue truncates any fractional W; the fallback parses divW as an int, so a decimal
        // string there throws NumberFormatException.
        return (mBook.getW() != null) ? mBook.getW().intValue() : Integer.parseInt(mBook.getDivW());
    }

    /**
     * 書籍サイズのW値を取得します
     *
     * @return 書式サイズのW値
     */
    public final int getBookWi() {
        // HD width is preferred as in getBookWf. This integer form sizes the page bitmap and the
        // pen overlay.
        return (isHasHDBook()) ? mHDBook.getW().intValue() : ((mBook.getW() != null) ? mBook.getW().intValue() : Integer.parseInt(mBook.getDivW()));
    }

    /**
     * 原書サイズのH値を取得します
     *
     * @return 書式サイズのH値
     */
    public final int getBookStandardHi() {
        return (mBook.getH() != null) ? mBook.getH().intValue() : Integer.parseInt(mBook.getDivH());
    }

    /**
     * 書籍サイズのH値を取得します
     *
     * @return 書式サイズのH値
     */
    public final int getBookHi() {
        // HD height is preferred as in getBookHf, truncated to int for bitmap sizing.
        return (isHasHDBook()) ? mHDBook.getH().intValue() : ((mBook.getH() != null) ? mBook.getH().intValue() : Integer.parseInt(mBook.getDivH()));
    }

    /**
     * 書式サイズの分割数（W）を取得します
     *
     * @return 分割数
     */
    public final int getBookDivWi() {
        // Parses divW with no fallback; a null or non-numeric value throws NumberFormatException.
        return Integer.parseInt(mBook.getDivW());
    }

    /**
     * 書式サイズの分割数（H）を取得します
     *
     * @return 分割数
     */
    public final int getBookDivHi() {
        return Integer.parseInt(mBook.getDivH());
    }

    /**
     * 書籍の設定がToRight（右表紙）かどうかを取得します
     *
     * @return true:右表紙です false:左表紙
     */
    public final Boolean isToRight() {
        // Returns the book's Boolean as is. The spread and navigation logic unboxes it, so the
        // book must supply a non-null value.
        return mBook.getToRight();
    }

    /**
     * 書籍の表紙設定を取得します
     *
     * @return true:表紙あり false:表紙なし
     */
    public final Boolean isHavingCover() {
        // Also unboxed by the spread page-number methods, so it must be non-null.
        return mBook.getIsHavingCover();
    }

    /**
     * ページリンクで使用する色を取得します
     *
     * @return ページリンクカラー
     */
    public final int getPageLinkColor() {
        // The color is a nine-digit decimal string with three digits per channel, always fully
        // opaque. For example "255128000" gives red 255, green 128, blue 0. The default parses to
        // 0, 0, 0, which is black. A string shorter than nine characters throws
        // StringIndexOutOfBoundsException.
        String colorCode = "000000000";
        if (mBook.getPageLinkColor() != null) {
            colorCode = mBook.getPageLinkColor();
        }
        int red = Integer.valueOf(colorCode.substring(0, 3));
        int green = Integer.valueOf(colorCode.substring(3, 6));
        int blue = Integer.valueOf(colorCode.substring(6, 9));
        return Color.argb(255, red, green, blue);
    }

    /**
     * 縮小率の比較
     *
     * @return
     */
    public boolean isMinScale() {
        // Delegates to the current page view, as do isJustMinScale and getMaxScale below.
        return (mViewer.mCurrentPageView).isMinScale();
    }

    public boolean isJustMinScale() {
        return (mViewer.mCurrentPageView).isJustMinScale();
    }

    /**
     * 相当最大拡大率
     */
    public float getMaxScale() {
        return (mViewer.mCurrentPageView).mMaxScale;
    }

    /**
     * 左ビットマップ取得
     *
     * @param pageId ページID
     * @return 左ビットマップ
     */
    public Bitmap getSpreadLeftPageBitmap(int pageId) {
        String filePath;
        String key;
        Bitmap resultBitmap = null;
        // Type 8 marks the left common image; on a cache hit, GetPageBitmap passes it to
        // setCommonBitmapDownloadStatus, which sets mHasGetCommonLeftBitmap.
        int pictureFolder = 8;
        // In a left-bound book, page 0 is the slot before the first page. For example, with a
        // cover, page 1 maps to left 0 and right 1, so the cover shows alone on the right with
        // black on the left.
        if (!isToRight() && getSpreadLeftPageNo(pageId) == 0) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
            return resultBitmap;
        }
        // 見開きで右開き、左ページが総ページ数を超える場合は黒画像
        if (isToRight() && ViewerState.this.getSpreadLeftPageNo(pageId) > mPageCount) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
        } else {
            // The same string is the download URI that GetPageBitmap gives the task on a cache
            // miss.
            key = mBookUrl + "1/" + getSpreadLeftPageNo(pageId) + ".jpg" + mAuthorString;
            filePath = mStorage.getCachePagePath(getSpreadLeftPageNo(pageId));
            resultBitmap = GetPageBitmap(filePath, key, getSpreadLeftPageNo(pageId), pictureFolder);
        }

        return resultBitmap;
    }

    /**
     * Same resolution as getSpreadLeftPageBitmap, except the caller picks the picture type. Types
     * 2, 4, 10, 12, 18 and 20 skip the overlay and flag updates in GetPageBitmap; any other type,
     * for example 8, still runs them.
     */
    public Bitmap getOriginalSpreadLeftPageBitmap(int pageId, int pictureFolder) {
        String filePath;
        String key;
        Bitmap resultBitmap = null;
        if (!isToRight() && getSpreadLeftPageNo(pageId) == 0) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
            return resultBitmap;
        }
        // 見開きで右開き、左ページが総ページ数を超える場合は黒画像
        if (isToRight() && ViewerState.this.getSpreadLeftPageNo(pageId) > mPageCount) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
        } else {
            key = mBookUrl + "1/" + getSpreadLeftPageNo(pageId) + ".jpg" + mAuthorString;
            filePath = mStorage.getCachePagePath(getSpreadLeftPageNo(pageId));
            resultBitmap = GetPageBitmap(filePath, key,
                    ViewerState.this.getSpreadLeftPageNo(pageId), pictureFolder);
        }

        return resultBitmap;
    }

    /**
     * 右ビットマップ取得
     *
     * @param pageId ページID
     * @return 右ビットマップ
     */
    public Bitmap getOriginalSpreadRightPageBitmap(int pageId, int pictureFolder) {
        String filePath = "";
        String key;
        Bitmap resultBitmap = null;
        // Mirror of the left case. For a right-bound book with a cover, page 1 maps to right 0 and
        // left 1, so the cover shows alone on the left and the right slot is black.
        if (isToRight() && getSpreadRightPageNo(pageId) == 0) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
            return resultBitmap;
        }
        // In a left-bound book the right page holds the higher number, so only there can it pass
        // the last page and become black.
        if (!isToRight() && (ViewerState.this.getSpreadRightPageNo(pageId) > mPageCount)) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
        } else {
            key = mBookUrl + "1/" + getSpreadRightPageNo(pageId) + ".jpg" + mAuthorString;
            filePath = mStorage.getCachePagePath(getSpreadRightPageNo(pageId));
            resultBitmap = GetPageBitmap(filePath, key, getSpreadRightPageNo(pageId), pictureFolder);
        }
        return resultBitmap;
    }

    public Bitmap getSpreadRightPageBitmap(int pageId) {
        String filePath = "";
        String key;
        Bitmap resultBitmap = null;
        // Type 16 marks the right common image; on a hit it sets mHasGetCommonRightBitmap when
        // this page is the current spread's right page.
        int pictureFolder = 16;
        if (isToRight() && getSpreadRightPageNo(pageId) == 0) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
            return resultBitmap;
        }
        if (!isToRight() && (ViewerState.this.getSpreadRightPageNo(pageId) > mPageCount)) {
            resultBitmap = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
        } else {
            key = mBookUrl + "1/" + getSpreadRightPageNo(pageId) + ".jpg" + mAuthorString;
            filePath = mStorage.getCachePagePath(getSpreadRightPageNo(pageId));
            resultBitmap = GetPageBitmap(filePath, key, getSpreadRightPageNo(pageId), pictureFolder);
        }
        return resultBitmap;
    }

    /**
     * 表示しているページの左ページを表示する場合、何ページ目か教えて下さい
     *
     * @param pageNo
     * @return
     */
    public final int getSpreadLeftPageNo(int pageNo) {
        // Picks the left page number by parity and never moves by more than one. Cover,
        // right-bound: even pages go up by 1, so page 2 gives left 3 (right 2). Cover, left-bound:
        // odd pages go down, so page 3 gives left 2 (right 3). No cover, left-bound: page 2 gives
        // left 1. No cover, right-bound: page 1 gives left 2. The result can be 0 or mPageCount +
        // 1, which the bitmap getters show as black.
        if (isHavingCover()) {
            if (isToRight()) {
                if (pageNo % 2 == 0) {
                    pageNo = pageNo + 1;
                }

            } else {
                if (pageNo % 2 != 0) {
                    pageNo = pageNo - 1;
                }
            }
        } else {
            if (isToRight()) {
                if (pageNo % 2 != 0) {
                    pageNo = pageNo + 1;
                }
            } else {
                if (pageNo % 2 == 0) {
                    pageNo = pageNo - 1;
                }
            }
        }
        return pageNo;
    }

    /**
     * 表示しているページの右ページを表示する場合、何ページ目か教えて下さい
     *
     * @param pageNo
     * @return
     */
    public final int getSpreadRightPageNo(int pageNo) {
        // Exact mirror of getSpreadLeftPageNo, so both methods return the same pair for either
        // page of a spread. For example, with no cover and right-bound, page 2 gives right 1 and
        // left 2, and page 1 gives the same pair.
        if (isHavingCover()) {
            if (isToRight()) {
                if (pageNo % 2 != 0) {
                    pageNo = pageNo - 1;
                }

            } else {
                if (pageNo % 2 == 0) {
                    pageNo = pageNo + 1;
                }
            }
        } else {
            if (isToRight()) {
                if (pageNo % 2 == 0) {
                    pageNo = pageNo - 1;
                }

            } else {
                if (pageNo % 2 != 0) {
                    pageNo = pageNo + 1;
                }
            }
        }

        return pageNo;
    }

    /**
     * 表示しているページがなんページ目か
     *
     * @return
     */
    public final int getCurrentPageNo() {
        // mDisplayId is zero-based, while page numbers, cache paths and spread helpers are
        // one-based; for example, index 0 is page 1.
        return mDisplayId + 1;
    }

    /**
     * 現在の拡大倍率を取得
     *
     * @return 拡大倍率
     */
    public float getMagnification(int zoomLevel) {
        // Indexes the book's zoom-level list; an index outside the list throws
        // IndexOutOfBoundsException.
        return mBook.getZoomLevels().get(zoomLevel);
    }

    /**
     * bitmapを取得します
     *
     * @param pageNo bitmapを取得するページNo
     * @return bitmap クライアントが取得したぺージ画像データ
     */
    public final Bitmap getPageBitmapByPageNo(int pageNo) {
        String url, filePath;
        Bitmap bit = null;
        // Type 1 is the single-page common image; on a hit it sets mHasGetCommonBitmap.
        int pictureFolder = 1;
        Log.v("CLM_HD", "Common:[" + pageNo + "] task added.");
        url = mBookUrl + "1/" + pageNo + ".jpg" + mAuthorString;
        filePath = mStorage.getCachePagePath(pageNo);
        bit = GetPageBitmap(filePath, url, pageNo, pictureFolder);

        // Scales to the book size times mPageSize. For example, a 600x800 book with mPageSize 3
        // gives an 1800x2400 RGB_565 bitmap. changeBitmapSize recycles its input, including the
        // blank placeholder returned on a cache miss.
        bit = changeBitmapSize(bit, (getBookWi()) * mPageSize, (getBookHi()) * mPageSize);

        // changeBitmapSize returns null when memory ran out; the page is then left without one.
        if (bit != null) {
            // The pen overlay is drawn into the scaled copy, so the returned page already contains
            // the pen strokes.
            Canvas newCanvas = new Canvas(bit);
            mergePenBitmapToCanvas(newCanvas, pageNo);
        }
        return bit;
    }


    /**
     * 画像取得
     *
     * @param pictureFolder 画像タイプ
     * @return
     */
    public Bitmap GetPageBitmap(String filePath, String imageUrl, int pageNo, int pictureFolder) {
        Bitmap bit;
        PageBitmapDownloadTask pageBitmapDownloadTask;
        // The cache read takes the shared decode options, the device key and the DRM flag; null
        // means the page is not usable from cache.
        bit = JPEGFileCache.getImage(filePath, mOpt, mKey, mIsDrm);

        if (bit == null) {
            // On a miss the task gets the same path, page number, type, key and DRM flag, and is
            // queued on the shared page manager. The caller gets the blankpage drawable straight
            // away instead of null.
            pageBitmapDownloadTask = new PageBitmapDownloadTask(mViewer, mOpt, filePath, pageNo, pictureFolder, mKey, mIsDrm);
            pageBitmapDownloadTask.setUri(imageUrl);
            mPageBitmapDownloadManager.addTask(pageBitmapDownloadTask);

            bit = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("blankpage"), mOpt);
        } else {
            // 画像タイプ2・4と前後ページ（10・18・12・20）の場合は以下を実行しない
            if (pictureFolder != 2 && pictureFolder != 4 && pictureFolder != 10 && pictureFolder != 18 && pictureFolder != 12 && pictureFolder != 20) {

                // The text-highlight and page-link overlays are refreshed only when a real cached
                // image is found, never for the placeholder.
                mViewer.mTextHighLightAreasView.displayTextHighLight(pageNo);
                mViewer.mPageLinkAreasView.displayPageLink(pageNo);

                // The flag is set before the check, so the hit that completes a page or spread is
                // counted in the same call.
                setCommonBitmapDownloadStatus(pageNo, pictureFolder);
                boolean isCommonBitmapDownloaded = isCommonBitmapDownloaded(pageNo, pictureFolder);
                if (isCommonBitmapDownloaded == true) {
                    // The thread exists only to post to the viewer's handler; bitmapDownloaded
                    // then runs on the handler's thread with a null bitmap, the captured page
                    // number and type 32.
                    new Thread(new Runnable() {
                        public void run() {
                            mViewer.mHandler.post(new Runnable() {
                                public void run() {
                                    mViewer.bitmapDownloaded(null, pageNo, 32);
                                }
                            });
                        }
                    }).start();
                }

            }
        }
        return bit;
    }

    /**
     * 共通ビットマップ描画済みかどうか
     *
     * @param positionId ビットマップ画像ページ番号
     * @return true:共通ビットマップ描画しました false:描画済みません
     */
    public boolean isCommonBitmapDownloaded(int positionId, int pictureFolder) {
        // In single-page mode it is true only for type 1 on the current page, and only after that
        // page's flag is set. In spread mode the position must be one of the current spread's
        // pages. The spread is complete when both flags are set, or when one is set and the other
        // page is outside 1..mPageCount. For example, with a cover in a left-bound book, page 1
        // pairs with left 0, so the right flag alone suffices.
        boolean isDone = false;
        if (isPortrait() || !mIsSpread) {
            if (pictureFolder == 1 && getCurrentPageNo() == positionId) {
                isDone = mHasGetCommonBitmap;
            }
        } else if (isLandscape()) {
            if ((getSpreadRightPageNo(getCurrentPageNo()) == positionId) || (getSpreadLeftPageNo(getCurrentPageNo()) == positionId)) {
                if (mHasGetCommonLeftBitmap && mHasGetCommonRightBitmap) {
                    isDone = true;
                } else if (mHasGetCommonLeftBitmap && (getSpreadRightPageNo(getCurrentPageNo()) <= 0 || getSpreadRightPageNo(getCurrentPageNo()) > mPageCount)) {
                    isDone = true;
                } else if (mHasGetCommonRightBitmap && (getSpreadLeftPageNo(getCurrentPageNo()) <= 0 || getSpreadLeftPageNo(getCurrentPageNo()) > mPageCount)) {
                    isDone = true;
                }
            }
        }
        return isDone;
    }

    /**
     * 共通ビットマップ描画したかどうか
     *
     * @param positionId ビットマップ画像ページ番号
     * @param picture    画像タイプ, 1: common, 8:左 common, 16:右 common
     */
    public void setCommonBitmapDownloadStatus(int positionId, int picture) {
        // Single-page mode sets its flag for type 1 whatever the position; spread mode sets left
        // or right only when the position matches that side of the current spread. Nothing here
        // clears the flags, so resetting them for a new page happens elsewhere.
        if (isPortrait() || !mIsSpread) {
            if (picture == 1) {
                mHasGetCommonBitmap = true;
            }
        } else if (isLandscape()) {
            if (picture == 8 && getSpreadLeftPageNo(getCurrentPageNo()) == positionId)
                mHasGetCommonLeftBitmap = true;
            if (picture == 16 && getSpreadRightPageNo(getCurrentPageNo()) == positionId)
                mHasGetCommonRightBitmap = true;
        }
    }

    /**
     * ペン画像をCanvasに描画します
     *
     * @param canvas 描画Canvas
     * @param pageNo 描画Canvasを出力するページ番号
     */
    public void mergePenBitmapToCanvas(Canvas canvas, int pageNo) {
        // The pen image is stretched over the same book size times mPageSize used for the page
        // bitmap, so strokes line up whatever resolution the PNG was saved at. When no pen image
        // is available, nothing is drawn.
        Rect srcPenRect;
        Rect destPenRect;
        Bitmap penBit = getPenImage(pageNo);
        if (penBit != null) {
            srcPenRect = new Rect(0, 0, penBit.getWidth(), penBit.getHeight());
            destPenRect = new Rect(0, 0, (getBookWi()) * mPageSize, (getBookHi()) * mPageSize);
            canvas.drawBitmap(penBit, srcPenRect, destPenRect, null);
        }
    }

    /**
     * ペン描画されたビットマップを取得します
     *
     * @param pageNo ペン画像を取得するページNo
     */
    public Bitmap getPenImage(int pageNo) {
        String path;
        Bitmap scaledBit = null;
        path = mStorage.getCachePenPath(pageNo);
        try {
            // An OutOfMemoryError while decoding is logged and swallowed, so the page renders
            // without pen strokes instead of failing.
            scaledBit = PNGFileCache.getImage(path, mOpt, mKey);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "getPenImage");
            DebugUtil.writeLog(TAG, e.getMessage());
        }
        return scaledBit;
    }

    /**
     * 指定されたBitmapのサイズを変更します。
     *
     * @param bit    生成元Bitmap
     * @param width  変換後のBitmapのサイズ
     * @param height 変換後のBitmapのサイズ
     * @return 変換後のBitmap
     */
    public Bitmap changeBitmapSize(final Bitmap bit, final int width, final int height, final Bitmap.Config bitmapConf) {
        // The collection hint runs before the large allocation. The whole source is stretched into
        // a new bitmap of the requested size and config. The source must be non-null. An
        // OutOfMemoryError during allocation or drawing is logged and turned into a null return.
        System.gc();
        Bitmap scaledBit = null;
        try {
            scaledBit = Bitmap.createBitmap(width, height, bitmapConf);
            Canvas canvas = new Canvas(scaledBit);

            int w = bit.getWidth();
            int h = bit.getHeight();

            Rect src = new Rect(0, 0, w, h);
            Rect dst = new Rect(0, 0, width, height);

            canvas.drawBitmap(bit, src, dst, null);
        } catch (OutOfMemoryError e) {
            DebugUtil.writeLog(TAG, e.getMessage());
        }
        return scaledBit;
    }

    /**
     * 指定したBitmapのサイズを変更します <br>
     * <br>
     * このメソッド内でBitmapのカラーフォーマットをRGB_565で生成します。 生成結果が
     * null の場合には再度、Bitmap生成を試みます。
     *
     * @param bit    生成元Bitmap
     * @param width  変換後のBitmapのサイズ
     * @param height 変換後のBitmapのサイズ
     * @return 変換後のBitmap
     */
    public Bitmap changeBitmapSize(final Bitmap bit, final int width, final int height) {
        // Tries RGB_565 once, then once more after another collection hint. The source is recycled
        // whether or not scaling succeeded, so after two failures the caller gets null and the
        // original is gone as well.
        Bitmap scaledBit = changeBitmapSize(bit, width, height, Bitmap.Config.RGB_565);
        if (scaledBit == null) {
            System.gc();
            scaledBit = changeBitmapSize(bit, width, height, Bitmap.Config.RGB_565);
        }

        if (bit != null && !bit.isRecycled()) {
            bit.recycle();
        }
        return scaledBit;
    }

    public BaseImageView getCurrentView() {
        return mViewer.mCurrentPageView;
    }

    /**
     * 現在のページがブックマークされているかどうかを判定します。
     *
     * @param pageNo ページ番号
     * @return true: ブックマークされている false: されていない
     */
    public boolean isBookmarked(int pageNo) {
        // Bookmarks are reloaded from BookmarkModel on every call. In spread mode (not portrait
        // with mIsSpread set), a bookmark on either page of the spread matches. For example, with
        // no cover and left-bound, pageNo 2 is the spread (1,2), so a bookmark on page 1 returns
        // true.
        mBookmarks = BookmarkModel.getInstance(mViewer).getBookmarks(mBookId, mBookCsid);
        for (Bookmark bookmark : mBookmarks) {
            if (((!isPortrait()) && mIsSpread)) {
                if (bookmark.getPageNum() == getSpreadLeftPageNo(pageNo)
                        || bookmark.getPageNum() == getSpreadRightPageNo(pageNo)) {
                    return true;
                }
            } else {
                if (bookmark.getPageNum() == pageNo) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isBookmarked() {
        return isBookmarked(getCurrentPageNo());
    }


    /**
     * ディスプレイ番号をインクリメントします
     */
    public void forwardDisplayId() {

        if (isLandscape() && mIsSpread) {
            int id = 0;
            // In a spread the index moves two pages. It is clamped to the last index when the
            // leading page of the new spread would pass mPageCount (the spread getters take a
            // page number, the zero-based index plus 1).
            mDisplayId = mDisplayId + 2;
            // Right-bound books check the left page, because in that binding the left page holds
            // the higher number. For example, with no cover, mPageCount 5 and index 4, adding 2
            // gives 6; page 7 maps to left 8, which is past 5, so the index is clamped back to 4.
            if (isToRight()) {
                id = getSpreadLeftPageNo(mDisplayId + 1);
                if (id > mPageCount) {
                    mDisplayId = mPageCount - 1;
                }
            } else {
                id = getSpreadRightPageNo(mDisplayId + 1);
                if (id > mPageCount) {
                    mDisplayId = mPageCount - 1;
                }
            }
        } else {
            // One page at a time; the index never passes mPageCount - 1. For example, with
            // mPageCount 10, index 9 becomes 10 and is clamped back to 9.
            mDisplayId++;
            if (mDisplayId + 1 > mPageCount) {
                mDisplayId = mPageCount - 1;
            }
        }

        // The link-list player and the page music are released and cleared before the new page's
        // media is chosen, so audio from the previous page does not keep playing.
        if (LinkListActivity.mMP != null) {
            LinkListActivity.mMP.release();
            LinkListActivity.mMP = null;
            LinkListActivity.mPaused = false;
        }
        if ((BaseViewerActivity.mPageMusic != null)) {
            BaseViewerActivity.mPageMusicPaused = false;
            BaseViewerActivity.mPageMusic.release();
            BaseViewerActivity.mPageMusic = null;

        }

        // The binding direction picks the second argument: forward passes 0 for right-bound books
        // and 1 for left-bound; backDisplayId passes the opposite values.
        if (isToRight()) {

            // ビデオがあれば、ビデオ表示
            mViewer.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 0);
            int videopageNo = mViewer.getVideoPageNoIfVideoExists(getCurrentPageNo(), 0);
            String filename= mViewer.getVideoFileName(videopageNo);
            // ビデオがない、または再生できない場合は音楽再生
            if(filename==null  || (( (mViewer.mCollectiveFileDownloader == null) && (!mViewer.mIsAllDownloadCompleted) )
                    ||((mViewer.mCollectiveFileDownloader != null) && (mViewer.mCollectiveFileDownloader.isDownloading()))
                    ||( (!mStorage.isExistInternalStorage()) && (!mStorage.isSDCardMounted()) ) ))
                mViewer.startPageMusicIfMusicExists(getCurrentPageNo(), 0);

        } else {

            // ビデオがあれば、ビデオ表示
            mViewer.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 1);
            int videopageNo = mViewer.getVideoPageNoIfVideoExists(getCurrentPageNo(), 1);
            String filename= mViewer.getVideoFileName(videopageNo);
            // ビデオがない、または再生できない場合は音楽再生
            if(filename==null || ( ((mViewer.mCollectiveFileDownloader == null) && (!mViewer.mIsAllDownloadCompleted) )
                    ||((mViewer.mCollectiveFileDownloader != null) && (mViewer.mCollectiveFileDownloader.isDownloading()))
                    ||( (!mStorage.isExistInternalStorage()) && (!mStorage.isSDCardMounted()) ) ))
                mViewer.startPageMusicIfMusicExists(getCurrentPageNo(), 1);
        }
    }

    /**
     * ページを戻す際の音楽・ビデオ処理を行います
     */
    public void backDisplayId() {
        // Only the media handling runs here; mDisplayId is left untouched, so getCurrentPageNo
        // reflects whatever index is already set.
        if (LinkListActivity.mMP != null) {
            LinkListActivity.mMP.release();
            LinkListActivity.mMP = null;
            LinkListActivity.mPaused = false;
        }
        if (BaseViewerActivity.mPageMusic != null) {
            BaseViewerActivity.mPageMusicPaused = false;
            BaseViewerActivity.mPageMusic.release();
            BaseViewerActivity.mPageMusic = null;
        }
        if (isToRight()) {
            // ビデオがあれば、ビデオ表示
            mViewer.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 1);
            int videopageNo = mViewer.getVideoPageNoIfVideoExists(getCurrentPageNo(), 1);
            String filename= mViewer.getVideoFileName(videopageNo);
            // ビデオがない、または再生できない場合は音楽再生
            if(filename==null || ( ( (mViewer.mCollectiveFileDownloader == null) && (!mViewer.mIsAllDownloadCompleted))
                    || ( (mViewer.mCollectiveFileDownloader != null) && (mViewer.mCollectiveFileDownloader.isDownloading()))
                    || ( (!mStorage.isExistInternalStorage()) && (!mStorage.isSDCardMounted()) ) ))
                mViewer.startPageMusicIfMusicExists(getCurrentPageNo(), 1);

        } else {

            // ビデオがあれば、ビデオ表示
            mViewer.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 0);
            int videopageNo = mViewer.getVideoPageNoIfVideoExists(getCurrentPageNo(), 0);
            String filename= mViewer.getVideoFileName(videopageNo);
            // ビデオがない、または再生できない場合は音楽再生
            if(filename==null || ( ( (mViewer.mCollectiveFileDownloader == null) && (!mViewer.mIsAllDownloadCompleted))
                    || ( (mViewer.mCollectiveFileDownloader != null) && (mViewer.mCollectiveFileDownloader.isDownloading()))
                    || ( (!mStorage.isExistInternalStorage()) && (!mStorage.isSDCardMounted()) ) ))
                mViewer.startPageMusicIfMusicExists(getCurrentPageNo(), 0);
        }
    }

    /**
     * 書籍画像を表示エリア一杯に表示した際のスクロール可能な領域のWidth(横幅)を取得します。
     *
     * @param bookW 書籍画像のサイズ（W値 真原点時）
     * @return スクロール可能な領域のWidth
     */
    public Float getScrollableAreaWidth(float bookW, Float scale) {
        // Portrait and landscape use separate ViewerUtil formulas; only landscape also depends on
        // the zoom level and spread mode. The absolute value keeps the result non-negative. Any
        // non-portrait orientation takes the landscape formula.
        return (isPortrait())
                ? Float.valueOf(Math.abs(ViewerUtil.getPortraitScrollableAreaWidth(mDisplayInfo.getWidthPixels(), bookW, scale)))
                : Float.valueOf(Math.abs(ViewerUtil.getLandscapeScrollableAreaWidth(mDisplayInfo.getWidthPixels(), bookW, scale, mZoomLevel, mIsSpread)));
    }

    /**
     * 書籍画像を表示エリア一杯に表示した際のスクロール可能な領域のHeight(縦幅)を取得します。
     *
     * @param bookH 書籍画像のサイズ（H値 真原点時）
     * @return スクロール可能な領域のHeight
     */
    public Float getScrollableAreaHeight(float bookH, Float scale) {
        // Same split as the width, but the landscape height formula ignores zoom level and spread
        // mode.
        return (isPortrait())
                ? Float.valueOf(Math.abs(ViewerUtil.getPortraitScrollableAreaHeight(mDisplayInfo.getHeightPixels(), bookH, scale)))
                : Float.valueOf(Math.abs(ViewerUtil.getLandscapeScrollableAreaHeight(mDisplayInfo.getHeightPixels(), bookH, scale)));
    }

    /**
     * 横画面かつ、見開き設定がfalseかを判定します
     *
     * @return
     */
    public boolean isNoSpread() {
        // True only in landscape with a single page shown instead of a spread.
        return (isLandscape() && !mIsSpread) ? true : false;
    }

    /**
     * 詳細画像が必要かどうかを判定します
     *
     * @return true:詳細画像が必要
     */
    public boolean needDetailBitmap() {
        // Any one reason is enough: zoomed past the minimum scale, single-page landscape, tablet,
        // a recorded earlier scale above the default for mPageSize (0 means none recorded), or a
        // display density above 1. With the current table, a display bigger than 360x480 in the
        // matching orientation already makes the last clause true.
        return !isMinScale() || isNoSpread() || isTablet()
                || (mPrePostScale != 0 && mViewer.getDefaultPostScale(mPageSize) < mPrePostScale)
                || getPicturesMultiples() > 1;
    }


    /**
     * 詳細画像よりも4M以上の画像が必要かどうかを判定します
     *
     * @return true:詳細より4M以上の画像が必要
     */
    public boolean needHDBitmap() {

        // mHDBook must be non-null here, since only its folder name is checked. At minimum scale
        // in single-page landscape no HD image is needed. At minimum scale elsewhere, one is
        // needed only if the earlier scale was above the default. Reaching the inner else means
        // the page is zoomed past its minimum scale, which always asks for HD.
        boolean result = false;
        if (!mHDBook.getZoomhdFolder().equals("")) {
            if (isNoSpread() && isLandscape() && isMinScale()) {
                result = false;
            } else {
                if (isMinScale() && (!isNoSpread())) {
                    if (mPrePostScale != 0 && mViewer.getDefaultPostScale(mPageSize) < mPrePostScale) {
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * タブレット端末かを判断します。
     *
     * @return true:タブレット端末です false:携帯端末です。
     */
    public boolean isTablet() {
        // Three named devices are always tablets and one never is. Otherwise raw pixel width
        // decides: 600 or more in portrait, 1024 or more in landscape. For example, a 720x1280
        // portrait screen counts, while the same screen in landscape counts because 1280 is at
        // least 1024.
        boolean result = false;
        // SC-01C、streak、LifeTouch_D1は常にタブレットとして扱う
        if (Build.DEVICE.equals("SC-01C") || Build.DEVICE.equals("streak") || Build.DEVICE.equals("LifeTouch_D1")) {
            result = true;
        }
        // SHI03はタブレットとして扱わない
        else if (Build.DEVICE.equals("SHI03")) {
            result = false;
        } else if (isPortrait()) {

            if (mDisplayInfo.getWidthPixels() >= 600) {
                result = true;
            }
        } else {
            if (mDisplayInfo.getWidthPixels() >= 1024) {
                result = true;
            }
        }
        return result;
    }

    /**
     * アニメージェネレートと通常jpegの密度を取得します
     *
     * @return 密度
     */
    public int getPicturesMultiples() {
        // Landscape swaps the axes, comparing screen width with the row height and screen height
        // with the row width; both comparisons are strict. For example, a 1920x1080 landscape
        // screen fails row 0 because 1080 is not above 1080, then passes row 1 and returns 3. The
        // result is 1 only when no row is exceeded.
        int i;

        int result = 1;

        for (i = 0; i < PictureInformation.length; i++) {
            if ((isPortrait() && mDisplayInfo.getWidthPixels() > PictureInformation[i][0] && mDisplayInfo.getHeightPixels() > PictureInformation[i][1]) ||

                    (isLandscape() && mDisplayInfo.getWidthPixels() > PictureInformation[i][1] && mDisplayInfo.getHeightPixels() > PictureInformation[i][0])) {
                result = PictureInformation[i][2];
                break;
            }
        }

        return result;
    }

    public boolean isDownloadMode() {
        return mIsDownloadMode;
    }

}
