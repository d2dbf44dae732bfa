/*
 * Page-curl viewer. startPageTurn hands PageTurner the front and back bitmaps with their matrices
 * and sets mIsTurningPage. After that, onScroll feeds the finger's x to PageTurner, and a side tap
 * instead runs an automatic curl of fixed duration. setPageContentView wires RichPageView and
 * PageTurner to each other and to this activity, and RichPageView calls setPage when a turn ends.
 */
package com.dalvivo.actibook.activity.viewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;

/**
 * リッチ（めくり方1）のViewer。
 * A drag on the unzoomed page lifts the page and PageTurner curls it after the finger;
 * RichPageView decides on ACTION_UP whether the turn is finished or dropped. A tap on the side,
 * or a turn asked for while zoomed, curls the page by itself.
 */
public class RichViewerActivity extends PageViewerActivity {

    /**
     * Duration passed to startAutoScroll for turns that are not dragged.
     */
    private static final int AUTO_TURN_DURATION = 500;

    private RichPageView mRichPageView;
    private PageTurner mPageTurner;

    @Override
    void setPageContentView() {
        setContentView(AppInfo.getLayoutIdentifier(mState.isPortrait() ? "rich_page_portrait" : "rich_page_landscape"));
        mRichPageView = (RichPageView) findViewById(AppInfo.getIdIdentifier("current_view"));
        mPageTurner = (PageTurner) findViewById(AppInfo.getIdIdentifier("PageTurner"));
        // The views are linked in both directions before mCurrentPageView is assigned, so touches
        // routed by the base class reach a view that already knows its turner.
        mRichPageView.setRichViewer(this);
        mRichPageView.setPageTurner(mPageTurner);
        mPageTurner.setPageView(mRichPageView);
        mCurrentPageView = mRichPageView;
    }

    /**
     * 指定ページを表示する（めくり終わりにRichPageViewから呼ばれる）
     */
    void setPage(int pageNo) {
        showPage(pageNo);
    }

    /**
     * A drag on the unzoomed page starts a turn once it is no longer a tap, and moves it after.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Once a turn is running, every scroll only moves the curl to the finger's current x.
        if (mState.mIsTurningPage) {
            mPageTurner.movePageTurn(e2.getX());
        } else if (mState.mMode == ViewerState.MODE_DRAG && !mState.mIsSingleTap && mState.isMinScale()) {
            // The course follows the drag direction from the first touch; for example, moving from
            // x 300 to 340 gives COURSE_RIGHT.
            int course = (e2.getX() > e1.getX()) ? AppConstants.COURSE_RIGHT : AppConstants.COURSE_LEFT;
            // The curl is anchored where the finger first went down and then moved at once to the
            // current position.
            if (startPageTurn(course, e1.getX())) {
                mPageTurner.movePageTurn(e2.getX());
            }
        }
        return false;
    }

    @Override
    public Boolean turnPageCourseLeft() {
        return curlPage(AppConstants.COURSE_LEFT);
    }

    @Override
    public Boolean turnPageCourseRight() {
        return curlPage(AppConstants.COURSE_RIGHT);
    }

    private Boolean curlPage(int course) {
        // A tap during a running curl, or a course that startPageTurn refuses, changes nothing and
        // returns false.
        if (mState.mIsTurningPage || !startPageTurn(course, 0)) {
            return false;
        }
        mPageTurner.startAutoScroll(AUTO_TURN_DURATION, course, null);
        return true;
    }

    /**
     * ページめくりを開始する
     * A forward turn lifts the shown page off the next one. A backward turn shows the previous
     * page at once (mDisplayId moved back, mBackPage set) and lays it back over the page shown
     * so far; RichPageView moves forward again if that turn is dropped.
     * @param course 指の動き。1は左へ、0は右へ
     * @param startX 指を置いた位置
     */
    private boolean startPageTurn(int course, float startX) {
        if (!isTurnable(course)) {
            return false;
        }
        // Which drag counts as forward depends on the reading direction: with isToRight a right
        // drag is forward, otherwise a left drag is.
        boolean isForward = mState.isToRight() ? (course == AppConstants.COURSE_RIGHT) : (course == AppConstants.COURSE_LEFT);
        // The leaf is lifted from the outer edge: the right one when reading left to right.
        boolean isFromRight = !mState.isToRight();
        // The matrix is copied because the backward branch calls setPage, which resets the page
        // view's scale and so its matrix.
        Matrix shownMatrix = new Matrix(mRichPageView.mMatrix);
        if (isForward) {
            mPageTurner.startPageTurn(mPageBitmap, shownMatrix, getNextPageBitmap(getNextPageNo(course)),
                    mRichPageView.getMinScaleMatrix(), isFromRight, false, startX);
        } else {
            // The bitmap shown so far is kept before setPage replaces mPageBitmap, so it can serve
            // as the leaf that is laid back.
            Bitmap shownBitmap = mPageBitmap;
            // mDisplayId is zero-based (see jumpToPage), hence the minus one.
            mState.mDisplayId = getNextPageNo(course) - 1;
            mState.mBackPage = true;
            setPage(mState.getCurrentPageNo());
            mPageTurner.startPageTurn(mPageBitmap, new Matrix(mRichPageView.mMatrix), shownBitmap, shownMatrix,
                    isFromRight, true, startX);
        }
        // This is set only after PageTurner has its bitmaps, so onScroll never moves a turn that
        // was not set up.
        mState.mIsTurningPage = true;
        return true;
    }

    /**
     * 次のページ（見開き）の画像。
     * Read with the "next" view types, so that the shown page's state is left alone; a page not
     * cached yet is the blank page while it downloads.
     */
    private Bitmap getNextPageBitmap(int pageNo) {
        if (isSpreadView()) {
            return conflateSpreadLeftAndRightPageBitmap(
                    mState.getOriginalSpreadLeftPageBitmap(pageNo, AppConstants.VIEW_TYPE_NEXT | AppConstants.VIEW_TYPE_SPREAD_LEFT),
                    mState.getOriginalSpreadRightPageBitmap(pageNo, AppConstants.VIEW_TYPE_NEXT | AppConstants.VIEW_TYPE_SPREAD_RIGHT), false);
        }
        // Example: page 7 is requested as mBookUrl followed by "1/7.jpg" and mAuthorString.
        String url = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
        Bitmap bit = mState.GetPageBitmap(mState.mStorage.getCachePagePath(pageNo), url, pageNo, AppConstants.VIEW_TYPE_NEXT);
        // The image is resized to one page slot, book width × mPageSize by book height ×
        // mPageSize, the same slot size getPageRect uses for the shown page.
        return mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
    }
}
