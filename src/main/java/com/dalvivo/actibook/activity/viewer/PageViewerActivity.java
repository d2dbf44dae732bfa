/*
 * Shared base for the rich and slide viewers. onCreate and a configuration change run the same
 * chain: the superclass's begin step, the subclass's setPageContentView, setSeekBar, then the
 * superclass's end step. Touches go to the gesture detector first and are then routed by action to
 * mCurrentPageView. showPage cancels the previous page's downloads, rebuilds the overlays and puts
 * a fresh bitmap into mPageBitmap, which later full pages and zoom tiles are painted into in
 * place. Results from the list, pen and search screens come back through onActivityResult as a
 * jump to a page or a redraw.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.dalvivo.actibook.activity.TextSearchActivity;
import com.dalvivo.actibook.constants.AppConstants;

/**
 * What the slide and the rich viewer share: the onCreate chain, touch routing to the page view,
 * the gesture callbacks, showing a page with its overlays, drawing downloaded pages and zoom
 * tiles into the shown page bitmap, and the results BaseViewerActivity leaves to its subclass.
 */
abstract class PageViewerActivity extends BaseViewerActivity {

    /** 表示中のページ画像。後から届いたページ画像と詳細タイルはこれに描き込む */
    Bitmap mPageBitmap;

    /**
     * 向きに合わせたレイアウトを設定し、mCurrentPageViewなどのビューを取得する
     */
    abstract void setPageContentView();

    /**
     * setPageContentView must run before setSeekBar and endOnCreate, because it sets the layout
     * and looks up mCurrentPageView and the other views those steps use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            beginOnCreate();
        } catch (Exception e) {
            // The book XML could not be read. onStart shows the error dialog, which finishes.
            e.printStackTrace();
            mIsError = true;
            return;
        }
        setPageContentView();
        setSeekBar();
        endOnCreate();
    }

    /**
     * A rotation needs the layout for the new orientation, so the views are looked up again by the
     * same steps as onCreate, bracketed by the begin and end calls.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        beginOnConfigurationChanged();
        setPageContentView();
        setSeekBar();
        endOnConfigurationChanged();
    }

    /**
     * Feeds the gesture detector and then hands the event to the page view. The overlays forward
     * their touches here as well.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no page view there is nothing to route to, so the event gets the default handling.
        if (mCurrentPageView == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees each event first, so onFling and onDoubleTap, which it calls from
        // inside onTouchEvent, run before the page view gets that same event.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentPageView.onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                mCurrentPageView.onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                mCurrentPageView.onActionUp(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mCurrentPageView.onActionPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mCurrentPageView.onActionPointerUp(event);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * The slide viewer keeps this no-op; RichViewerActivity overrides it to drag a page turn.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * The page view decides what a fling does, and its result goes back to the detector.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return mCurrentPageView.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * While the page is not zoomed, a tap on the outer fifth of either side turns the page. Any
     * other tap shows or hides the menu and navigation bars.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Example: on a 1080 px wide display a tap at x < 216 turns course right and a tap at x >
        // 864 turns course left. A tap between those, or any tap while zoomed in, toggles the menu
        // instead.
        float width = mState.mDisplayInfo.getWidthPixels();
        if (mState.isMinScale() && e.getX() < width / 5) {
            turnPageCourseRight();
        } else if (mState.isMinScale() && e.getX() > width * 4 / 5) {
            turnPageCourseLeft();
        } else {
            // The flag is flipped before displayOrHideMenuAndNavigation reads it.
            mState.mIsVisibleMenu = !mState.mIsVisibleMenu;
            displayOrHideMenuAndNavigation();
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return mCurrentPageView.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public void showCurrentPage() {
        showPage(mState.getCurrentPageNo());
        // This runs after showPage, which hides the previous page's movies and prepares this
        // page's movies before they are displayed.
        mMovieAreasView.displayMovie(mState.getCurrentPageNo());
    }

    /**
     * ページ（横向き見開きでは2ページ）を最小拡大率で表示する。
     * The page's movies are prepared but not shown; the caller shows them.
     */
    void showPage(int pageNo) {
        // Downloads and zoom tiles of the page shown before are no longer wanted.
        mState.mPageBitmapDownloadManager.deleteTasks();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        // The download flags and zoom level are reset so that getSharperBitmap and the download
        // callbacks start over for the new page.
        mState.mHasGetCommonBitmap = false;
        mState.mHasGetCommonLeftBitmap = false;
        mState.mHasGetCommonRightBitmap = false;
        mState.mHasGetDetailBitmap = false;
        mState.mHasGetHDBitmap = false;
        mState.mZoomLevel = 0;

        // The overlay areas are built before the page bitmap is read, because a cached page
        // displays them at once.
        mPageLinkAreasView.getPageLink(pageNo);
        mTextHighLightAreasView.getTextHighLight(pageNo);
        mMovieAreasView.hidePageMovie();

        // In a landscape spread the left and right pages are joined into one bitmap; otherwise the
        // single page bitmap is used.
        if (isSpreadView()) {
            mPageBitmap = conflateSpreadLeftAndRightPageBitmap(mState.getSpreadLeftPageBitmap(pageNo),
                    mState.getSpreadRightPageBitmap(pageNo), true);
        } else {
            mPageBitmap = mState.getPageBitmapByPageNo(pageNo);
        }
        // The scale is reset after the new bitmap is set, so a page opened while zoomed starts
        // unzoomed.
        mCurrentPageView.setImageBitmap(mPageBitmap);
        mCurrentPageView.setMinScale();

        // The overlays are displayed only after the view holds the new bitmap and scale.
        mPageLinkAreasView.displayPageLink(pageNo);
        mTextHighLightAreasView.displayTextHighLight(pageNo);
        mMovieAreasView.getPageMovie(pageNo);

        getNavigation();
        getMenu();
    }

    /**
     * ページ番号（0始まり）へ移動する
     */
    private void jumpToPage(int displayId) {
        // Choosing the page already shown redraws it but skips pageChanged, so that page is not
        // tracked twice and its bookmark animation does not run again.
        int prePageNo = mState.getCurrentPageNo();
        mState.mDisplayId = displayId;
        showCurrentPage();
        if (prePageNo != mState.getCurrentPageNo()) {
            pageChanged(AppConstants.COURSE_NONE);
        }
    }

    /**
     * ページ移動後の処理（動画・音楽、統計、しおり）
     */
    void pageChanged(int course) {
        turnPage(mState.getCurrentPageNo(), course);
        // Example: book id abc on page 5 is tracked as /android_abc_page5.
        mTracker.trackPageView("/android_" + mState.mBookId + "_page" + mState.getCurrentPageNo());
        if (mState.isBookmarked()) {
            showBookmarkAnimation();
        }
    }

    boolean isSpreadView() {
        // Outside landscape the spread setting is ignored and a single page is shown.
        return mState.isLandscape() && mState.mIsSpread;
    }

    /**
     * 表示中ページ画像のうち、左ページ（単ページでは全体）または右ページの領域
     */
    private Rect getPageRect(boolean isRight) {
        // Example: a book width of 600 with mPageSize 2 gives w = 1200, so the left page covers x
        // 0 to 1200 and the right page covers x 1200 to 2400 of mPageBitmap.
        int w = mState.getBookWi() * mState.mPageSize;
        int h = mState.getBookHi() * mState.mPageSize;
        return isRight ? new Rect(w, 0, w * 2, h) : new Rect(0, 0, w, h);
    }

    /**
     * Where a bitmap of page pageNo with view type 1, 8 or 16 goes in the shown page bitmap, or
     * null when that page is not shown (any more).
     */
    private Rect getShownPageRect(int pageNo, int viewType) {
        // A bitmap that arrives after the user has turned to another page matches no case and gets
        // null. In a spread a VIEW_TYPE_CURRENT bitmap is never placed, and outside a spread the
        // two spread types are never placed.
        int currentPageNo = mState.getCurrentPageNo();
        if (isSpreadView()) {
            if (viewType == AppConstants.VIEW_TYPE_SPREAD_LEFT && pageNo == mState.getSpreadLeftPageNo(currentPageNo)) {
                return getPageRect(false);
            }
            if (viewType == AppConstants.VIEW_TYPE_SPREAD_RIGHT && pageNo == mState.getSpreadRightPageNo(currentPageNo)) {
                return getPageRect(true);
            }
        } else if (viewType == AppConstants.VIEW_TYPE_CURRENT && pageNo == currentPageNo) {
            return getPageRect(false);
        }
        return null;
    }

    @Override
    public void bitmapDownloaded(Bitmap bitmap, int pageNo, int viewType) {
        // Callbacks that arrive after the viewer stopped, or before any page bitmap exists, are
        // dropped.
        if (ViewerState.mIsStopped || mPageBitmap == null) {
            return;
        }
        // Posted by ViewerState when every page shown was read from the cache.
        if (viewType == AppConstants.VIEW_TYPE_BITMAPDOWNLOADED) {
            // Even when every page came from the cache, sharper images are requested only once the
            // current page reports its common bitmap complete.
            if (mState.isCommonBitmapDownloaded(pageNo, AppConstants.VIEW_TYPE_CURRENT)) {
                getSharperBitmap();
            }
            return;
        }
        Rect rect = getShownPageRect(pageNo, viewType);
        if (bitmap == null || rect == null) {
            return;
        }
        // The placeholder is replaced by the page, with its pen layer on top.
        Canvas canvas = new Canvas(mPageBitmap);
        // A null source with a destination rect scales the whole downloaded image into the page's
        // slot.
        canvas.drawBitmap(bitmap, null, rect, null);
        // The downloaded bitmap is recycled as soon as it has been drawn in, so the caller must
        // not use it afterwards.
        bitmap.recycle();
        Bitmap penBitmap = mState.getPenImage(pageNo);
        if (penBitmap != null) {
            canvas.drawBitmap(penBitmap, null, rect, null);
            penBitmap.recycle();
        }
        mCurrentPageView.invalidate();
        // The status is recorded before the check, so isCommonBitmapDownloaded sees this arrival;
        // zoom images are requested only when it reports the page complete.
        mState.setCommonBitmapDownloadStatus(pageNo, viewType);
        if (mState.isCommonBitmapDownloaded(pageNo, viewType)) {
            getSharperBitmap();
        }
    }

    /**
     * 必要であればHDまたは詳細タイルを取得する
     */
    private void getSharperBitmap() {
        // HD takes priority: while HD is needed, detail tiles are never requested, even after the
        // HD images were already fetched.
        if (mState.needHDBitmap()) {
            if (!mState.mHasGetHDBitmap) {
                getHDBitmap(mState.getCurrentPageNo());
            }
        } else if (mState.needDetailBitmap() && !mState.mHasGetDetailBitmap) {
            getDetailBitmap(mState.getCurrentPageNo());
        }
    }

    @Override
    public void detailBitmapDownloaded(Bitmap bit, int pageNo, int position, int viewType) {
        if (isDetailPageBitmapUpdatable(bit)) {
            // 3 x 3 tiles
            drawTile(bit, pageNo, position, viewType, 3, 3);
        }
    }

    @Override
    public void hdBitmapDownloaded(Bitmap bit, int pageNo, int position, int viewType) {
        // The HD grid comes from mHDDivPerPageArray, with index 1 passed as the column count and
        // index 0 as the row count.
        if (isHDPageBitmapUpdatable(bit)) {
            drawTile(bit, pageNo, position, viewType, mState.mHDDivPerPageArray[1], mState.mHDDivPerPageArray[0]);
        }
    }

    /**
     * Draws a zoom tile into the shown page. Tile position p (1-based) is named
     * x((p-1)/rows+1)y((p-1)%rows+1), so x counts the columns and y the rows. The pen layer
     * loaded by getDetailBitmap/getHDBitmap is drawn again over the tile.
     */
    private void drawTile(Bitmap tile, int pageNo, int position, int viewType, int columns, int rows) {
        Rect page = getShownPageRect(pageNo, viewType);
        if (page != null && mPageBitmap != null) {
            // Example with 3 x 3 tiles: position 5 gives column 4/3 = 1 and row 4%3 = 1, the
            // centre tile. Position 3 gives column 0 and row 2, the bottom of the first column.
            int column = (position - 1) / rows;
            int row = (position - 1) % rows;
            // Multiplying before dividing keeps neighbouring tiles edge to edge. For example, a
            // width of 1200 in 3 columns gives 0..400, 400..800 and 800..1200.
            Rect rect = new Rect(page.left + page.width() * column / columns, page.top + page.height() * row / rows,
                    page.left + page.width() * (column + 1) / columns, page.top + page.height() * (row + 1) / rows);
            Canvas canvas = new Canvas(mPageBitmap);
            canvas.drawBitmap(tile, null, rect, null);
            // The pen layer is chosen by the same view type that placed the tile.
            Bitmap penBitmap = (viewType == AppConstants.VIEW_TYPE_SPREAD_LEFT) ? mLeftPenBitmap
                    : (viewType == AppConstants.VIEW_TYPE_SPREAD_RIGHT) ? mRightPenBitmap : mCurrentPenBitmap;
            if (penBitmap != null) {
                // Clipping to the tile redraws only the pen strokes over this tile, while the pen
                // bitmap is still scaled to the whole page so the strokes line up with the page.
                // The clip applies only to this new Canvas.
                canvas.clipRect(rect);
                canvas.drawBitmap(penBitmap, null, page, null);
            }
            mCurrentPageView.invalidate();
        }
        // The tile is recycled even when it is not drawn, so callers always hand it over.
        tile.recycle();
    }

    /**
     * Page choices come back as RESULT_OK with a zero-based "index" (index, bookmark and link
     * lists), the pen returns 1005 after the page images were released, and a search hit (1008)
     * moves to the page of the chosen hit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // RESULT_OK without data is ignored. A missing index falls back to the current
            // mDisplayId, which jumpToPage then treats as no page change.
            jumpToPage(data.getIntExtra(AppConstants.EXTRA_INDEX, mState.mDisplayId));
        } else if (resultCode == AppConstants.RESULT_RETURN_FROM_PEN) {
            // The pen released the page images, so the shown page is read and drawn again.
            showCurrentPage();
        } else if (resultCode == AppConstants.RESULT_RETURN_FROM_TEXTSEARCH) {
            // -1 means no hit was chosen, and the current page is redrawn instead.
            int choice = data.getIntExtra(AppConstants.EXTRA_CHOICE_TEXT_HIGHLIGHT, -1);
            if (!TextSearchActivity.mIsBackKeyPushed && choice >= 0) {
                // Hit page numbers are 1-based, so a hit on page 12 jumps to index 11.
                jumpToPage(TextSearchActivity.matchTexts.get(choice).getPageNum() - 1);
            } else {
                showCurrentPage();
            }
        }
    }
}
