/*
 * Image view for the slide viewer, where a horizontal fling turns the page instead of a dragged
 * animation. onActionUp handles scroll overshoot, the HD or detail bitmap request after a zoom,
 * clamping of the matrix, and zoom or drag tracking, then realigns the movie, link and highlight
 * overlays. onFling chooses the turn direction from the X travel between its two events. The
 * keepInsideDisplay overload computes the laid-out image size and hands clamping of a given matrix
 * to ViewerUtil.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.ViewerUtil;

public class SlidePageView extends BaseImageView{

	public SlidePageView(Context context) {
		super(context);
	}

	public SlidePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlidePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	public void onActionPointerUp(MotionEvent event) {
		super.onActionPointerUp(event);
	}

	@Override
	public void onActionPointerDown(MotionEvent event) {
		super.onActionPointerDown(event);
	}
	
	/*
	 * Action UP処理に入る２（座標計算中に、あるいはそれ終了後）
	 */
	@Override
	public void onActionUp(MotionEvent event) {
		super.onActionUp(event);
        // Reset at each ACTION_UP before the checks below.
        mIsTurnPageAction = false;
        
		if( isScrollOverX() && !isZoomAction ){
			onActionUpWhileScrollOverX();
		}
		
		// Uses the shared mState.mIsTurningPage flag rather than the view's own turn flag.
		if( !mState.isMinScale() && !mState.mIsTurningPage && isZoomAction ){
			if( mState.isHasHDBook() && !mState.mHasGetHDBitmap && 
					mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1) ){
				mViewer.getHDBitmap(mState.getCurrentPageNo());
			}else if( !mState.isHasHDBook() && !mState.mHasGetDetailBitmap && 
					mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1) ){
				mViewer.getDetailBitmap(mState.getCurrentPageNo());
			}
		}
		
		
		// Clamps only when slide turning is enabled or the page is zoomed; at minimum scale with
		// turning off, the matrix is left as it is.
		if( mState.mSlideTurnable || !mState.isMinScale() ){
	        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
	        setImageMatrix(mMatrix);
        }
		
		// Tracking follows the same rules as in RichPageView: skipped when mActionCount is 2, zoom
		// direction from mSavedMatrix, drags only when longer than 5.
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
			
    	mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mPageLinkAreasView.scrollPageLink();
    	mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}

	/*
	 * Action DOWN処理に入る
	 */
	@Override
	public void onActionDown(MotionEvent event) {
		super.onActionDown(event);
	}

	/*
	 * Action Move処理に入る
	 */
	@Override
	public void onActionMove(MotionEvent event) {
		super.onActionMove(event);
	}
	
	/*
	 * Action Fling処理に入る
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float preX = e1.getX();
		float nextX = e2.getX();
		// Because && binds tighter than ||, a turn is allowed either at minimum scale in portrait
		// or spread, or, in non-spread landscape, when at least one scaled page dimension fits the
		// display.
		if( (mState.isMinScale() && (mState.isLandscape()==false || mState.mIsSpread ) ) ||
			 (!((mState.mDisplayInfo.getHeightPixels() < mState.getBookHf()*getCurrentScale()*mState.mPageSize) &&
				(mState.mDisplayInfo.getWidthPixels() < mState.getBookWf()*getCurrentScale()*mState.mPageSize)))&&
				mState.mIsSpread==false&&mState.isLandscape()){
			
			if( mState.isNoSpread() && mState.isLandscape() ){
				// In landscape no-spread, a fling shorter than 200 pixels is ignored; longer ones
				// clamp the matrix before turning.
				if( Math.abs(nextX - preX) < 200){
					return false;
				}
				keepInsideDisplay(MatrixUtil.getScale(mMatrix));
				setImageMatrix(mMatrix);
			}
			// Right-to-left travel turns left, left-to-right turns right, and equal X or an active
			// zoom turns nothing. The method always returns false.
			if( ( preX > nextX  ) && !isZoomAction ){
				mViewer.turnPageCourseLeft();
			}else if(( preX < nextX ) && !isZoomAction ){
				mViewer.turnPageCourseRight();
			}
		}
		return false;
	}
	
	/**
	 * The image size is the book size times mPageSize, doubled in width for a landscape spread.
	 * Example: width 600 and mPageSize 1.5 give 900, or 1800 in a spread. The scale sets the
	 * overflow flags and scrollable area, and isMinScale() decides the final clamp mode.
	 */
	public void keepInsideDisplay(float scale, Matrix m){
		float imageW, imageH, displayW, displayH;
		boolean isImageWidthLargerThanDisplayWidth, isImageHeightLargerThanDisplayHeight;

		imageW = (mState.getBookWf() * mState.mPageSize);
		imageH = (mState.getBookHf() * mState.mPageSize);
		
		if( mState.isLandscape() && mState.mIsSpread ){
			imageW *= 2;
		}

		isImageWidthLargerThanDisplayWidth = PenUtil.isImageWidthLargerThanDisplayWidth( mState.mDisplayInfo, imageW, scale );
		isImageHeightLargerThanDisplayHeight = PenUtil.isImageHeightLargerThanDisplayHeight( mState.mDisplayInfo, imageH, scale );

		displayW = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, imageW, scale );
		displayH = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, imageH, scale );
		
		ViewerUtil.keepInsideDisplay( m, displayH, displayW, isImageWidthLargerThanDisplayWidth, isImageHeightLargerThanDisplayHeight, isMinScale() );

	}

}
