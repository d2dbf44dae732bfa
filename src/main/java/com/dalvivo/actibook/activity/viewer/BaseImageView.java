/*
 * Turns the touch events the viewer activity forwards into changes of one page matrix, mMatrix,
 * and pushes every change to setImageMatrix and to the link, movie and text-highlight overlays so
 * they stay aligned with the page. A gesture starts at onActionDown, which saves the matrix; each
 * move then rebuilds mMatrix from that saved copy, so offsets never pile up. A second finger
 * switches to zoom mode, and onActionUp ends the gesture. Mode, tap flags, zoom level and the
 * past-the-edge flag live in the shared ViewerState, where the activity and sibling views read
 * them.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.ViewerUtil;

/**
 * Page view base of RichPageView and SlidePageView. It keeps the page matrix and handles drag,
 * pinch and double-tap zoom. The viewer activity routes its touch events to the onActionXxx
 * methods, so coordinates are those the activity receives.
 */
public class BaseImageView extends ImageView {

	/** 管理者 */
	protected BaseViewerActivity mViewer;
	/**
	 * Taken from the activity in init, so the activity and every page view read and write the same
	 * state.
	 */
	protected ViewerState mState;

	/** 現在の行列 */
	protected Matrix mMatrix = new Matrix();
	/** ジェスチャ開始時の行列 */
	protected Matrix mSavedMatrix = new Matrix();
	/** ACTION_DOWNの位置 */
	protected PointF mStartPoint = new PointF();
	/** このジェスチャでドラッグした距離 */
	protected float mDragDistance = 0;
	/** Downs of the current tap sequence: 2 for the second tap of a double tap. */
	protected int mActionCount = 0;
	/** このジェスチャがピンチだったか */
	protected boolean isZoomAction = false;
	/** このジェスチャでページをめくったか */
	protected boolean mIsTurnPageAction = false;
	/** 最大拡大率 */
	protected float mMaxScale = 0;

	/** ピンチ開始時の指の間隔 */
	private float mOldDist = 0;
	/** Part of the drag that went past the horizontal edge of a zoomed page. */
	private float mOverScrollX = 0;
	/**
	 * Event time of the last ACTION_UP, compared with the next down to count taps in a sequence.
	 */
	private long mLastUpTime = 0;

	public BaseImageView(Context context) {
		super(context);
		init(context);
	}

	public BaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * ScaleType.MATRIX is needed for ImageView to draw with the matrix given to setImageMatrix.
	 */
	private void init(Context context) {
		// The page views are inflated in a viewer activity, whose state they share.
		if (context instanceof BaseViewerActivity) {
			mViewer = (BaseViewerActivity) context;
			mState = mViewer.mState;
		}
		setScaleType(ScaleType.MATRIX);
	}

	public float getCurrentScale() {
		return MatrixUtil.getScale(mMatrix);
	}

	public float getTranslateX() {
		return MatrixUtil.getTransX(mMatrix);
	}

	public float getTranslateY() {
		return MatrixUtil.getTransY(mMatrix);
	}

	/**
	 * 画面に収まる拡大率（最小）か
	 */
	public boolean isMinScale() {
		// The 0.1% margin lets float rounding after postScale still count as minimum, e.g. default
		// 0.5 and current 0.5004 gives true.
		return getCurrentScale() <= mViewer.getDefaultPostScale(mState.mPageSize) * 1.001f;
	}

	/**
	 * Unlike isMinScale, this is two-sided: a scale below the minimum by more than 0.1% gives
	 * false.
	 */
	public boolean isJustMinScale() {
		float minScale = mViewer.getDefaultPostScale(mState.mPageSize);
		return Math.abs(getCurrentScale() - minScale) <= minScale * 0.001f;
	}

	/**
	 * 最小拡大率で中央に表示する
	 */
	public void setMinScale() {
		mMatrix.set(getMinScaleMatrix());
		setImageMatrix(mMatrix);
	}

	/**
	 * 最小拡大率で中央に置く行列
	 */
	Matrix getMinScaleMatrix() {
		float scale = mViewer.getDefaultPostScale(mState.mPageSize);
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		// Centres the scaled page, e.g. display width 1080 and image width 800 at scale 1.2 (960
		// px) gives an x offset of 60.
		m.postTranslate((mState.mDisplayInfo.getWidthPixels() - getImageWidth() * scale) / 2,
				(mState.mDisplayInfo.getHeightPixels() - getImageHeight() * scale) / 2);
		return m;
	}

	/**
	 * 画面中央を基準に拡大する（回転後のズーム復元）
	 */
	public void postScaleOriginCenter(float scale) {
		// Pivoting on the display centre keeps the centre of the view fixed before the page is
		// clamped back inside.
		mMatrix.postScale(scale, scale, mState.mDisplayInfo.getWidthPixels() / 2, mState.mDisplayInfo.getHeightPixels() / 2);
		keepInsideDisplay(getCurrentScale());
		setImageMatrix(mMatrix);
		changeOverlayScale();
	}

	public void keepInsideDisplay(float scale) {
		keepInsideDisplay(scale, mMatrix);
	}

	/**
	 * Clamps the matrix so the page stays on the display; a page smaller than the display at
	 * minimum scale is centred. A landscape spread is two pages wide.
	 */
	public void keepInsideDisplay(float scale, Matrix m) {
		float imageW = getImageWidth();
		float imageH = getImageHeight();
		boolean isImageWidthLarger = PenUtil.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo, imageW, scale);
		boolean isImageHeightLarger = PenUtil.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo, imageH, scale);
		float displayW = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, imageW, scale);
		float displayH = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, imageH, scale);
		// The size checks use the scale passed in, while the minimum-scale flag is read from
		// mMatrix.
		ViewerUtil.keepInsideDisplay(m, displayH, displayW, isImageWidthLarger, isImageHeightLarger, isMinScale());
	}

	public void onActionDown(MotionEvent event) {
		// A down soon after the previous up continues a tap sequence (double tap).
		if (event.getEventTime() - mLastUpTime < ViewConfiguration.getDoubleTapTimeout()) {
			mActionCount++;
		} else {
			mActionCount = 1;
		}
		// Saved once per gesture; onActionMove and the pinch both start from this copy.
		mSavedMatrix.set(mMatrix);
		mStartPoint.set(event.getX(), event.getY());
		mState.mMode = ViewerState.MODE_DRAG;
		mState.mIsSingleTap = true;
		// The drag offset and the past-the-edge state of the last gesture are cleared here, so a
		// new gesture never turns the page from old values.
		mState.mScrollOver = false;
		isZoomAction = false;
		mDragDistance = 0;
		mOverScrollX = 0;
	}

	public void onActionMove(MotionEvent event) {
		if (mState.mMode == ViewerState.MODE_DRAG) {
			float dx = event.getX() - mStartPoint.x;
			float dy = event.getY() - mStartPoint.y;
			// Straight-line distance from the down point; once it passes MIN_LENGTH the gesture is
			// no longer a tap.
			mDragDistance = (float) Math.sqrt(dx * dx + dy * dy);
			if (mDragDistance > ViewerState.MIN_LENGTH) {
				mState.mIsSingleTap = false;
			}
			// Only a zoomed page is moved. What goes past its left or right edge is shown by
			// scrolling the view and may turn the page on ACTION_UP.
			if (!isMinScale()) {
				mMatrix.set(mSavedMatrix);
				mMatrix.postTranslate(dx, dy);
				float transX = MatrixUtil.getTransX(mMatrix);
				keepInsideDisplay(getCurrentScale());
				// What the clamp removed is the drag past the edge, e.g. asked-for x offset 50
				// clamped to 0 gives 50, and the view is scrolled by that amount so the page still
				// follows the finger.
				mOverScrollX = transX - MatrixUtil.getTransX(mMatrix);
				mState.mScrollOver = (mOverScrollX != 0);
				scrollTo(mState.mReturnScrollToX - (int) mOverScrollX, mState.mReturnScrollToY);
				setImageMatrix(mMatrix);
				scrollOverlay();
			}
		} else if (mState.mMode == ViewerState.MODE_ZOOM && event.getPointerCount() > 1) {
			float newDist = spacing(event);
			// Entering zoom mode requires mOldDist above MIN_LENGTH, so the divisor below is never
			// near zero.
			if (newDist > ViewerState.MIN_LENGTH) {
				mMatrix.set(mSavedMatrix);
				float savedScale = MatrixUtil.getScale(mSavedMatrix);
				// The new scale follows the finger spread from the saved scale, e.g. 1.0 with
				// fingers going 200 to 300 px gives 1.5. It is then clamped to the range from the
				// minimum to mMaxScale and applied as a ratio about the pinch midpoint.
				float scale = savedScale * newDist / mOldDist;
				float minScale = mViewer.getDefaultPostScale(mState.mPageSize);
				if (scale < minScale) {
					scale = minScale;
				} else if (scale > mMaxScale) {
					scale = mMaxScale;
				}
				mMatrix.postScale(scale / savedScale, scale / savedScale, mState.mMidPoint.x, mState.mMidPoint.y);
				setImageMatrix(mMatrix);
				changeOverlayScale();
			}
		}
	}

	public void onActionUp(MotionEvent event) {
		mLastUpTime = event.getEventTime();
		// A pinch that ends at the smallest scale goes back to the page as first shown.
		if (isZoomAction && isMinScale()) {
			mState.mZoomLevel = 0;
			setMinScale();
		}
		mState.mMode = ViewerState.MODE_NONE;
		mState.mIsNowPinchIn = false;
	}

	public void onActionPointerDown(MotionEvent event) {
		// spacing gives 0 with fewer than two pointers, so such an event never starts a zoom.
		mOldDist = spacing(event);
		if (mOldDist > ViewerState.MIN_LENGTH) {
			// A drag past the edge is dropped when the pinch starts.
			scrollTo(mState.mReturnScrollToX, mState.mReturnScrollToY);
			mState.mScrollOver = false;
			mSavedMatrix.set(mMatrix);
			mState.mMidPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			// Recomputed at each pinch because the page size and the minimum scale can change
			// between gestures.
			mMaxScale = mViewer.getDefaultPostScale(mState.mPageSize) * getMaxMagnification();
			mState.mMode = ViewerState.MODE_ZOOM;
			mState.mIsNowPinchIn = true;
			mState.mIsSingleTap = false;
			isZoomAction = true;
		}
	}

	public void onActionPointerUp(MotionEvent event) {
		// With mode NONE, the remaining finger does not drag until a new ACTION_DOWN.
		mState.mMode = ViewerState.MODE_NONE;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * ダブルタップで次のズームレベルへ（最後のレベルの次は最小）
	 */
	public boolean onDoubleTap(MotionEvent e) {
		// While mIsDoubleTapped is set, further double taps are ignored and return false.
		if (mState.mIsDoubleTapped) {
			return false;
		}
		mViewer.setDoubleTapDelayTimer();
		int nextLevel = mState.mZoomLevel + 1;
		// Level 0 is the minimum scale, so levels are stepped from 1 upward, e.g. with 3 levels:
		// 0, 1, 2, then back to 0.
		if (nextLevel >= mState.mBook.getZoomLevels().size()) {
			mState.mZoomLevel = 0;
			setMinScale();
		} else {
			mState.mZoomLevel = nextLevel;
			// The scale of the level is taken from the viewer and applied around the tapped point.
			float scale = MatrixUtil.getScale(mViewer.getMatrix(nextLevel));
			// Relative to the current scale, e.g. current 0.5 and level scale 1.5 gives a factor
			// of 3, with the tapped point kept fixed before clamping.
			float factor = scale / getCurrentScale();
			mMatrix.postScale(factor, factor, e.getX(), e.getY());
			keepInsideDisplay(scale);
			setImageMatrix(mMatrix);
			trackZoomInEvent();
		}
		changeOverlayScale();
		// After zooming in, one sharper bitmap is requested for the current page: the HD one if
		// the book has it, otherwise the detail one, each only if not yet fetched.
		if (!isMinScale() && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
			if (mState.isHasHDBook() && !mState.mHasGetHDBitmap) {
				mViewer.getHDBitmap(mState.getCurrentPageNo());
			} else if (!mState.isHasHDBook() && !mState.mHasGetDetailBitmap) {
				mViewer.getDetailBitmap(mState.getCurrentPageNo());
			}
		}
		return true;
	}

	/**
	 * ズームしたページが左右の端を越えてドラッグされたか
	 */
	public boolean isScrollOverX() {
		return mState.mScrollOver;
	}

	/**
	 * 端を越えたドラッグを戻し、一定以上ならページをめくる
	 */
	public void onActionUpWhileScrollOverX() {
		// The view's scroll is always put back, whether or not the page turns.
		scrollTo(mState.mReturnScrollToX, mState.mReturnScrollToY);
		// A positive value means the finger went right past the page's left edge, which asks for a
		// turn to the right. mIsTurnPageAction is set only when the viewer reports that it turned.
		if (mOverScrollX > AppConstants.FRIP_LENGTH_FOR_TURN_PAGE_DURING_ZOOMING) {
			if (mViewer.turnPageCourseRight()) {
				mIsTurnPageAction = true;
			}
		} else if (mOverScrollX < -AppConstants.FRIP_LENGTH_FOR_TURN_PAGE_DURING_ZOOMING) {
			if (mViewer.turnPageCourseLeft()) {
				mIsTurnPageAction = true;
			}
		}
		mState.mScrollOver = false;
		mOverScrollX = 0;
	}

	public void trackZoomInEvent() {
		mViewer.mTracker.trackPageView("/android_" + mState.mBookId + "_page" + mState.getCurrentPageNo() + "_zoom");
	}

	public void trackZoomInMovingEvent() {
		if (!isMinScale()) {
			mViewer.mTracker.trackPageView("/android_" + mState.mBookId + "_page" + mState.getCurrentPageNo() + "_zoom_move");
		}
	}

	/**
	 * The largest magnification of the book: its over_zoom value, else its largest zoom level,
	 * else the page size (the page bitmap's own resolution).
	 */
	private float getMaxMagnification() {
		String overZoom = mState.mBook.getMaxPinchZoomLevel();
		// Float.parseFloat throws NumberFormatException for text that is not a number.
		if (overZoom != null && !overZoom.equals("")) {
			return Float.parseFloat(overZoom);
		}
		float max = mState.mPageSize;
		// The largest level counts, but never less than 1.0, e.g. levels 1.5 and 3.0 give 3.0 and
		// a single level 0.8 gives 1.0.
		if (!mState.mBook.getZoomLevels().isEmpty()) {
			max = 1.0f;
			for (Float level : mState.mBook.getZoomLevels()) {
				max = Math.max(max, level);
			}
		}
		return max;
	}

	/** ページ画像の幅（横向き見開きは2ページ分） */
	private float getImageWidth() {
		float imageW = mState.getBookWf() * mState.mPageSize;
		if (mState.isLandscape() && mState.mIsSpread) {
			imageW *= 2;
		}
		return imageW;
	}

	private float getImageHeight() {
		return mState.getBookHf() * mState.mPageSize;
	}

	private float spacing(MotionEvent event) {
		// Returning 0 keeps single-finger events below MIN_LENGTH in every caller.
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void changeOverlayScale() {
		// Each overlay view is rescaled after a zoom change, so its areas stay over the same spots
		// on the page.
		mViewer.mPageLinkAreasView.changePageLinkScale();
		mViewer.mMovieAreasView.changePageMovieScale();
		mViewer.mTextHighLightAreasView.changeTextHighLightScale();
	}

	private void scrollOverlay() {
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}
}
