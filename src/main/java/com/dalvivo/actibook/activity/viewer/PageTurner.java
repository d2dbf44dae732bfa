/*
 * RichPageView passes in both page bitmaps with their matrices through startPageTurn, sends finger
 * moves to movePageTurn and ends with startAutoScroll. A Scroller then drives mDistance from a
 * runnable posted every frame until it finishes. At that point the leaf is either fully turned or
 * flat, and RichPageView's onActionUpWhileTurningPages receives the course. cancelPageTurn stops
 * the runnable, drops the bitmaps, clears the shared turning flag and hides the view. onDraw
 * derives the fold line and the leaf's free edge from mDistance alone.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.dalvivo.actibook.constants.AppConstants;

/**
 * Draws a page turn over the rich page view. The turning page (top) is folded along a vertical
 * line: the part before the fold stays flat, the part past it is laid over mirrored and pale,
 * and the page under it (bottom) shows beyond the fold. The free edge of the leaf follows the
 * finger; startAutoScroll carries it to either side and then lets RichPageView finish or drop
 * the turn.
 */
public class PageTurner extends View {

    /**
     * Delay between animation steps, about 60 frames per second.
     */
    private static final int FRAME_MILLIS = 16;

    private RichPageView mPageView;
    private Scroller mScroller;
    private Paint mBackPaint = new Paint();

    private Bitmap mTopBitmap;
    private Matrix mTopMatrix;
    private Bitmap mBottomBitmap;
    private Matrix mBottomMatrix;
    /** The leaf is lifted from the right edge (true) or from the left edge. */
    private boolean mIsFromRight;
    /** How far the free edge of the leaf is from its own edge: 0 flat, twice the width turned. */
    private float mDistance;
    /**
     * The distance at the start of the turn, to which finger movement is added.
     */
    private float mStartDistance;
    private float mStartX;
    private int mCourse;
    /**
     * While set, finger moves and further startAutoScroll calls are ignored.
     */
    private boolean mIsAutoScrolling;

    public PageTurner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        // The back of the leaf is the page seen through white paper.
        mBackPaint.setColor(Color.argb(0xB0, 0xFF, 0xFF, 0xFF));
        setVisibility(View.INVISIBLE);
    }

    void setPageView(RichPageView pageView) {
        mPageView = pageView;
    }

    private float getPageWidth() {
        // The display width is used as the page width, while the height comes from this view.
        return mPageView.mState.mDisplayInfo.getWidthPixels();
    }

    /**
     * めくりを開始する
     * @param isBackPage true for a backward turn, which starts fully turned and is laid back
     * @param startX where the finger went down
     */
    void startPageTurn(Bitmap top, Matrix topMatrix, Bitmap bottom, Matrix bottomMatrix, boolean isFromRight, boolean isBackPage, float startX) {
        mTopBitmap = top;
        mTopMatrix = topMatrix;
        mBottomBitmap = bottom;
        mBottomMatrix = bottomMatrix;
        mIsFromRight = isFromRight;
        // A backward turn starts fully turned (twice the width), so dragging lays the leaf back
        // onto the page.
        mStartDistance = isBackPage ? getPageWidth() * 2 : 0;
        mDistance = mStartDistance;
        mStartX = startX;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * The leaf's edge moves twice as far as the finger, so a drag across the screen turns it.
     */
    void movePageTurn(float x) {
        if (mIsAutoScrolling) {
            return;
        }
        // Movement toward the opposite side is positive, e.g. lifted from the right at 900 and
        // dragged to 700 gives 200, and the distance grows by 400. The result is kept between 0
        // and twice the width.
        float moved = mIsFromRight ? mStartX - x : x - mStartX;
        mDistance = Math.max(0, Math.min(getPageWidth() * 2, mStartDistance + moved * 2));
        invalidate();
    }

    /**
     * 指の動き（course）の方向へページを送り切る
     * @param course 1 carries the leaf to the left side, 0 to the right side
     * @param event the last touch event, or null for a turn without a finger
     */
    public void startAutoScroll(int duration, int course, MotionEvent event) {
        if (mIsAutoScrolling) {
            return;
        }
        if (event != null) {
            movePageTurn(event.getX());
        }
        mCourse = course;
        // The turn completes only when the course is toward the side opposite the lifted edge,
        // e.g. lifted from the right with the course to the right gives a target of 0, and the
        // leaf falls back flat.
        boolean isTurnOver = (course == AppConstants.COURSE_LEFT) == mIsFromRight;
        float target = isTurnOver ? getPageWidth() * 2 : 0;
        // The Scroller works in ints, so fractions of the distance are dropped.
        mScroller.startScroll((int) mDistance, 0, (int) (target - mDistance), 0, duration);
        mIsAutoScrolling = true;
        post(mAutoScroll);
    }

    private final Runnable mAutoScroll = new Runnable() {
        @Override
        public void run() {
            if (!mIsAutoScrolling) {
                return;
            }
            // computeScrollOffset returns false once the scroll has ended, and only then is the
            // page view told the course.
            if (mScroller.computeScrollOffset()) {
                mDistance = mScroller.getCurrX();
                invalidate();
                postDelayed(this, FRAME_MILLIS);
            } else {
                mIsAutoScrolling = false;
                mPageView.onActionUpWhileTurningPages(mCourse);
            }
        }
    };

    /**
     * めくりをやめて平らなページに戻す
     */
    public void cancelPageTurn() {
        mIsAutoScrolling = false;
        // A frame already posted is removed, so no later frame redraws or calls back after the
        // cancel.
        removeCallbacks(mAutoScroll);
        mScroller.forceFinished(true);
        mTopBitmap = null;
        mBottomBitmap = null;
        mPageView.mState.mIsTurningPage = false;
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTopBitmap == null) {
            return;
        }
        float w = getPageWidth();
        float h = getHeight();
        // The fold is halfway between the lifted edge and the free edge. For example, with width
        // 1000 lifted from the right and distance 400, the fold is at 800 and the edge at 600. The
        // bottom page shows from 800 to 1000, the flat page from 0 to 600, and the leaf from 600
        // to 800.
        float fold = mIsFromRight ? w - mDistance / 2 : mDistance / 2;
        float edge = mIsFromRight ? w - mDistance : mDistance;

        // the page under the leaf
        canvas.save();
        canvas.clipRect(mIsFromRight ? fold : 0, 0, mIsFromRight ? w : fold, h);
        drawPage(canvas, mBottomBitmap, mBottomMatrix);
        canvas.restore();

        // the flat part of the turning page
        canvas.save();
        canvas.clipRect(mIsFromRight ? 0 : edge, 0, mIsFromRight ? edge : w, h);
        drawPage(canvas, mTopBitmap, mTopMatrix);
        canvas.restore();

        // the leaf folded over: the page mirrored at the fold
        canvas.save();
        canvas.clipRect(Math.min(edge, fold), 0, Math.max(edge, fold), h);
        // Mirroring about the fold puts the page area between the fold and its lifted edge over
        // the strip between the fold and the free edge.
        canvas.scale(-1, 1, fold, 0);
        drawPage(canvas, mTopBitmap, mTopMatrix);
        // Limited by the clip, so only the leaf is paled.
        canvas.drawPaint(mBackPaint);
        canvas.restore();
    }

    private void drawPage(Canvas canvas, Bitmap bitmap, Matrix matrix) {
        // The clipped area is painted black first, so any part the bitmap does not cover is black.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, null);
    }
}
