/*
 * Image view for the rich viewer that turns the touch stream from BaseImageView into page turns
 * driven by a PageTurner. onActionDown records the touch X, and onActionMove keeps mCourse (0 when
 * the finger moves right, 1 when it moves left), setting mIsTurnPage once a single step passes 40
 * pixels. onActionUp weighs mCourse against the shared ViewerState (reading direction, back-page
 * flag, scale) to cancel, commit or animate the turn, or to turn a zoomed landscape page by a
 * 200-pixel swipe. Committed turns update the RichViewerActivity page, movies, bookmark animation
 * and page-view tracking. setRichViewer and setPageTurner need to run before onActionUp, which
 * uses both directly.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dalvivo.actibook.util.MatrixUtil;

public class RichPageView extends BaseImageView{

	/** 管理者 */
	private Callback mCallback;
	

	/**
	 * Becomes true once one move step exceeds 40 pixels; while false, mCourse follows the total
	 * offset from mStartPoint. Reset at the end of each non-single-tap ACTION_UP.
	 */
	private boolean mIsTurnPage;
	/**
	 * X where the course was last updated; it trails the finger by up to 40 pixels.
	 */
	private float preX = 0;
	/**
	 * X at touch down, fixed for the whole gesture and compared with preX in
	 * onActionUpWhileOnSpread.
	 */
	private float preNoSpreadX = 0;
	private RichViewerActivity mRichViewer;
	private PageTurner mPageTurner;
	
	/**
	 * 0 means the finger moved right, 1 means it moved left.
	 */
	private int mCourse = 0;
	
	public static final int CORNER_BOTTOM_LEFT  = 0;
    public static final int CORNER_BOTTOM_RIGHT = 1;
    public static final int CORNER_TOP_LEFT     = 2;
    public static final int CORNER_TOP_RIGHT    = 3;


	public RichPageView(Context context) {
		super(context);
	}

	public RichPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setRichViewer(RichViewerActivity richViewer) {
		mRichViewer = richViewer;
	}
	
	PageTurner getPageTurner() {
		return mPageTurner;
	}
	
	void setPageTurner(PageTurner pageTurner) {
		mPageTurner = pageTurner;
	}
	
	/**
	 * コールバックを設定する
	 */
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

	/**
	 * Each hook has an empty body, so a subclass overrides only the ones it needs.
	 */
	public static abstract class Callback {
		/**
		 * 背景描画が終わった
		 */
		public void onDrawBackground(Canvas canvas) {
		}

		/**
		 * 裏面描画が終わった
		 */
		public void onDrawBackPage(Canvas canvas) {
		}

		/**
		 * ページめくり終了
		 */
		public void onPageTurnFinished(Canvas canvas) {
		}
	}
	
	@Override
	public void onActionPointerUp(MotionEvent event) {
		super.onActionPointerUp(event);
	}

	@Override
	public void onActionPointerDown(MotionEvent event) {
		super.onActionPointerDown(event);
		// A second finger aborts any running page turn. The null check lets this happen before
		// setPageTurner has been called.
		if (mPageTurner != null) {
            mPageTurner.cancelPageTurn();
        }
	}
	
	/**
	 * ページめくり中にACTION_UPがきた時の処理
	 * 優先順位が違う場合は先に処理を分ける
	 */
	void onActionUpWhileTurningPages(int course) {
		mState.mMode = 0;
		// Animation処理
		mPageTurner.cancelPageTurn();
		// Called when a turn ends with course 0 or 1. A course that matches the reading direction
		// commits the turn. For example, with isToRight() true, course 0 commits, while course 1
		// on a back page reverts to the front page. Tracking and movies run only for front pages,
		// and mBackPage is cleared on every path.
		mIsTurnPageAction = true;
		if ((mState.isToRight() && course == 0)
				|| (!mState.isToRight() && course == 1)){
			// update display content
			mState.forwardDisplayId();
			mRichViewer.setPage(mState.getCurrentPageNo());
			if( mState.isBookmarked() ){
				mRichViewer.showBookmarkAnimation();
			}else if( mState.mBackPage == false ){
				// Movies load only when no bookmark animation is shown and the page is a front
				// page.
				mRichViewer.mMovieAreasView.getPageMovie(mState.getCurrentPageNo());
				mRichViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
			}
			
			if( mState.mBackPage == false){
				mRichViewer.trackTurnPageEvent(mState.getCurrentPageNo());
				mRichViewer.mTracker.trackPageView("/android_"+mState.mBookId+"_page"+mState.getCurrentPageNo());
			}
		}else if( mState.mBackPage == true ){ /* book裏面 => 表面 */
			int currentPageNo = mState.getCurrentPageNo();
			if( mState.isBookmarked() ){
				mRichViewer.showBookmarkAnimation();
			}else{
				mRichViewer.mMovieAreasView.getPageMovie(currentPageNo);
				mRichViewer.mMovieAreasView.displayMovie(currentPageNo);
			}
			mState.backDisplayId();
			mRichViewer.mPageLinkAreasView.displayPageLink( currentPageNo, true );
			mRichViewer.trackTurnPageEvent(currentPageNo);
			mRichViewer.mTracker.trackPageView("/android_"+mState.mBookId+"_page"+currentPageNo);
		}
		mState.mBackPage = false;
	}
	
	/*
	 * Action UP処理に入る２（座標計算中に、あるいはそれ終了後）
	 */
	@Override
	public void onActionUp(MotionEvent event) {
		
		Log.d("event", "onActionUp in");
		super.onActionUp(event);
        // Cleared before the branches below; onActionUpWhileOnSpread may set it again, which then
        // suppresses the bitmap fetch further down.
        mIsTurnPageAction = false;

		if( !mState.mIsSingleTap ){
			// A drag against the reading direction on a front page leaves the page as it is, so
			// its movies are redisplayed.
			if( (mState.isToRight() && (mState.mBackPage == false) && (mCourse == 1)) 
					|| ( (mState.isToRight() == false) && (mState.mBackPage == false) && (mCourse == 0)) ) 
			{
				// do not turn page, cancelled
				mPageTurner.cancelPageTurn();
				mRichViewer.mMovieAreasView.getPageMovie(mState.getCurrentPageNo());
				mRichViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
		    }else if(( mState.isToRight() && (mState.mBackPage == true) &&  ( mCourse == 0 || (mIsTurnPage == false)) ) 
		    		|| ( (mState.isToRight() == false) && (mState.mBackPage == true) &&  ( mCourse == 1 || (mIsTurnPage == false)) )) 
		    {
		    	mState.forwardDisplayId();
		    	mState.mBackPage = false;
				mRichViewer.setPage(mState.getCurrentPageNo());
				mRichViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
				
				mRichViewer.trackTurnPageEvent(mState.getCurrentPageNo());
				mRichViewer.mTracker.trackPageView("/android_"+mState.mBookId+"_page"+mState.getCurrentPageNo());

                // 背面 -> 表面 cancel pageTurn
                mPageTurner.cancelPageTurn();
		    } else if( mState.mIsTurningPage == true && mState.isMinScale() ){
		    	// no zoom in/out
		    	int duration = 500;
		    	// The direction comes from the total displacement since down: positive gives
		    	// course 0, otherwise 1. The 800 ms duration applies in landscape spread when
		    	// turning against the reading direction.
		    	if (event.getX() - mStartPoint.x > 0)  {
		    		if(mState.isLandscape() && mState.mIsSpread && (mState.isToRight()==false)){
		    			duration = 800;
		    		}
		    		mPageTurner.startAutoScroll(duration, 0, event); 		
		    	}else{
		    		if(mState.isLandscape() && mState.mIsSpread && mState.isToRight()){
		    			duration = 800;
		    		}
		    		mPageTurner.startAutoScroll(duration, 1, event); 

		    	}
		    }
			// Reset so the next gesture starts from the offset-based course.
			mIsTurnPage = false;
		}
		// Takes the spread-swipe path when the page is zoomed and at least one scaled dimension
		// fits the display in landscape no-spread. Example: display 1280x800, book 600x800,
		// mPageSize 1, scale 1.5 gives height 1200 > 800 but width 900 < 1280, so the negated AND
		// is true.
		if( !mState.isMinScale() && !((mState.mDisplayInfo.getHeightPixels() < mState.getBookHf()*mState.getCurrentScale()*mState.mPageSize) &&
				(mState.mDisplayInfo.getWidthPixels() < mState.getBookWf()*getCurrentScale()*mState.mPageSize)) &&
				mState.isNoSpread() && mState.isLandscape() && !isZoomAction){
			onActionUpWhileOnSpread();
		}else if( isScrollOverX() && !isZoomAction ){
			onActionUpWhileScrollOverX();
		}
		// After a pinch that leaves the page zoomed, the HD bitmap (if the book has one) or else
		// the detail bitmap is requested once, and only after the common bitmap for the page is
		// downloaded.
		if( !mState.isMinScale() && !mIsTurnPageAction && isZoomAction ){
			if( mState.isHasHDBook() && !mState.mHasGetHDBitmap && 
					mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1) ){
				mViewer.getHDBitmap(mState.getCurrentPageNo());
			}else if( !mState.isHasHDBook() && !mState.mHasGetDetailBitmap && 
					mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1) ){
				mViewer.getDetailBitmap(mState.getCurrentPageNo());
			}
		}
		
        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
        setImageMatrix(mMatrix);

        // When mActionCount is 2, tracking is skipped. A zoom is tracked as in or out by comparing
        // against mSavedMatrix (equal scale sends no page view), and a drag only when it is longer
        // than 5.
        if( mActionCount != 2){
	    	if( isZoomAction ){
				trackZoomInEvent();
				if( MatrixUtil.getScale(mMatrix) < MatrixUtil.getScale(mSavedMatrix) ){
					mViewer.mTracker.trackPageView("/android_"+mState.mBookId+"_page"+mState.getCurrentPageNo()+"_zoom_out");
				}else if( MatrixUtil.getScale(mMatrix) > MatrixUtil.getScale(mSavedMatrix) ){
					mViewer.mTracker.trackPageView("/android_"+mState.mBookId+"_page"+mState.getCurrentPageNo()+"_zoom_in");
				}
	    	}else{
	    		if( mDragDistance > 5){
	    			Log.v("GA","MoveDistance:"+mDragDistance);
	    			trackZoomInMovingEvent();
	    		}
	    	}
    	}
			
		// The overlays are realigned to the matrix that has just been applied.
		mViewer.mPageLinkAreasView.scrollPageLink();
    	mViewer.mMovieAreasView.scrollPageMovie();
    	mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}

	/*
	 * Action DOWN処理に入る
	 */
	@Override
	public void onActionDown(MotionEvent event) {
		
		Log.d("event", "onActionDown in");
		// Both X values start at the down point; only preX moves as the course updates.
		preX = event.getX();
		preNoSpreadX = event.getX();
		super.onActionDown(event);
	}

	/*
	 * Action Move処理に入る
	 */
	@Override
	public void onActionMove(MotionEvent event) {
		
		super.onActionMove(event);

		Log.d("event", "onActionMove in");
		
		if( !mIsTurnPage ){
			if(event.getX() > mStartPoint.x)
				mCourse = 0;
			else
				mCourse = 1;
		}
			
		// 一定距離以上動いたらめくり方向を更新する
		if(Math.abs(event.getX() - preX) > 40) {
			if(event.getX() > preX)
				mCourse = 0;
			else
				mCourse = 1;
				
			preX = event.getX();
			mIsTurnPage = true;
		}
	}
	
	/*
	 * Action Fling処理に入る
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// Flings are ignored here; turns are decided in onActionUp.
		return false;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
	
        return super.onDoubleTap(e);
	}
	
	/**
	 * 画像拡大後のページめくりを実装すためのメソッド
	 */
	private void onActionUpWhileOnSpread(){
		// Restores the saved scroll, then turns only for a swipe longer than 200 pixels between
		// the down X and preX. Example: down at 100, preX 350 gives 250, so the page turns right.
		// mIsTurnPageAction is set only if the viewer reports that the turn happened.
		scrollTo(mState.mReturnScrollToX,mState.mReturnScrollToY);
		if ((preX - preNoSpreadX) > 200) {
			keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			setImageMatrix(mMatrix);
			if( mViewer.turnPageCourseRight()){
				mIsTurnPageAction = true; 
			}
        } else if ((preNoSpreadX - preX) > 200) {
        	keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			setImageMatrix(mMatrix);
        	if( mViewer.turnPageCourseLeft()){
        		mIsTurnPageAction = true;
        	}
        }
		// The overlays follow the restored scroll or the new page.
		mViewer.mPageLinkAreasView.scrollPageLink();
    	mViewer.mMovieAreasView.scrollPageMovie();
    	mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}
}
