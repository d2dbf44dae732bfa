/*
 * Slide page-turn viewer. slidePage copies the shown bitmap and matrix onto a spare view and moves
 * mDisplayId. It then redisplays through showCurrentPage and animates the spare view out while the
 * current view animates in. Last it reports the turn through pageChanged, and a delayed task hides
 * and clears the spare view.
 */
package com.dalvivo.actibook.activity.viewer;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;

/**
 * シンプル（めくり方2）のViewer。
 * A fling or a tap on the side turns the page: the page shown so far slides out on the previous
 * or next view while the new page slides in on the current view.
 */
public class SlideViewerActivity extends PageViewerActivity {

    /** 次のページ側（右）へ出ていくページ */
    private SlidePageView mNextPageView;

    @Override
    void setPageContentView() {
        setContentView(AppInfo.getLayoutIdentifier(mState.isPortrait() ? "slide_page_portrait" : "slide_page_landscape"));
        mCurrentPageView = (SlidePageView) findViewById(AppInfo.getIdIdentifier("current_view"));
        mPreviousPageView = (SlidePageView) findViewById(AppInfo.getIdIdentifier("previous_view"));
        mNextPageView = (SlidePageView) findViewById(AppInfo.getIdIdentifier("next_view"));
    }

    @Override
    public Boolean turnPageCourseLeft() {
        return slidePage(AppConstants.COURSE_LEFT);
    }

    @Override
    public Boolean turnPageCourseRight() {
        return slidePage(AppConstants.COURSE_RIGHT);
    }

    /**
     * ページをスライドしてめくる
     * @param course 指の動き。1は左へ（新しいページは右から入る）、0は右へ
     */
    private Boolean slidePage(int course) {
        // A turn already in progress, or a course that isTurnable refuses, returns false with
        // nothing changed.
        if (mState.mIsTurning || !isTurnable(course)) {
            return false;
        }
        setTurnPageDelayTimer();

        // A left course pushes the old page out on mPreviousPageView; a right course uses
        // mNextPageView.
        final SlidePageView outView = (course == AppConstants.COURSE_LEFT) ? mPreviousPageView : mNextPageView;
        outView.setImageBitmap(mPageBitmap);
        // The matrix is copied so the outgoing page keeps its zoom and offset while
        // showCurrentPage resets the current view.
        outView.setImageMatrix(new Matrix(mCurrentPageView.mMatrix));
        outView.setVisibility(View.VISIBLE);

        // mDisplayId is zero-based, hence the minus one.
        mState.mDisplayId = getNextPageNo(course) - 1;
        showCurrentPage();

        boolean isLeft = (course == AppConstants.COURSE_LEFT);
        Animation outAnimation = AnimationUtils.loadAnimation(this, AppInfo.getAnimIdentifier(isLeft ? "push_left_out" : "push_right_out"));
        Animation inAnimation = AnimationUtils.loadAnimation(this, AppInfo.getAnimIdentifier(isLeft ? "push_left_in" : "push_right_in"));
        outView.startAnimation(outAnimation);
        mCurrentPageView.startAnimation(inAnimation);
        // Hidden by time rather than by an animation listener, which never fires for a view
        // that is not drawn.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                outView.setVisibility(View.INVISIBLE);
                // Clearing the drawable drops the hidden view's reference to the old page bitmap.
                outView.setImageDrawable(null);
            }
        }, outAnimation.getDuration());

        // pageChanged comes after showCurrentPage, so tracking and the bookmark check see the new
        // page.
        pageChanged(course);
        return true;
    }
}
