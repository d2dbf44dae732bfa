/*
 * Overlay of translucent rectangles that mark text search matches on the displayed page or spread.
 * getTextHighLight rebuilds the child views from TextSearchActivity.matchTexts and fills
 * currentHighLights in the same order, so index i names the same match in both; the layout and
 * color loops rely on that pairing. changeTextHighLightScale sizes and places each rectangle from
 * match coordinates, page size and scale, and scrollTextHighLight follows the page view's
 * translation. init must run first because it supplies the state and the layout.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.dalvivo.actibook.activity.TextSearchActivity;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.ViewerUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class TextHighLightAreasView extends AbsoluteLayout {

	/**
	 * Parallel to the children of mTextHighLightArea and replaced on every getTextHighLight call.
	 */
	ArrayList<Text> currentHighLights = new ArrayList<Text>(); 
	private AbsoluteLayout mTextHighLightArea;
	private BaseViewerActivity mViewer;
	private ViewerState mState;
	/**
	 * Index into TextSearchActivity.matchTexts; -1 means no match is selected.
	 */
	private int mChoiceTextHighLight = -1;

	public TextHighLightAreasView(Context context) {
		super(context);
	}

	public void init(BaseViewerActivity richViewer) {
		mViewer = richViewer;
		mState = richViewer.mState;
		
		// The container is found by resource name through AppInfo.
		mTextHighLightArea = (AbsoluteLayout)mViewer.findViewById(AppInfo.getIdIdentifier("TextHightLights"));
	}

	public void displayTextHighLight( int pageNo ) {
		displayTextHighLight( pageNo, false );
	}
	
	// ページにハイライトを表示
	public void displayTextHighLight(int pageNo, boolean isPushMenu) {
		// Relayout and scroll come before recoloring, so a changed selection shows up on the next
		// call.
		changeTextHighLightScale();
		scrollTextHighLight();
		int length = mTextHighLightArea.getChildCount();
		
		// 各ビューにハイライト色を設定
		for ( int i = 0; i < length; i++) {
			mTextHighLightArea.getChildAt(i).setBackgroundColor(getTextHighLightColor(currentHighLights.get(i)));
		}
	}
	
	// ハイライトを非表示
	public void hideTextHighLight(){
		// ビューを全体を透明に。
		int length = mTextHighLightArea.getChildCount();
		// The views stay attached and keep their layout; only their color becomes fully
		// transparent.
		for ( int i = 0; i < length; i++) {
			mTextHighLightArea.getChildAt(i).setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
	}
	
	// ハイライトの配置を更新
	public void scrollTextHighLight(){
		// Negates the page translation. For example, a page translated by 100 scrolls the overlay
		// to -100, so the rectangles move with the page.
		int scrollx = (int)-mState.getCurrentView().getTranslateX();
		int scrolly = (int)-mState.getCurrentView().getTranslateY();
		mTextHighLightArea.scrollTo(scrollx, scrolly);
	}
	
	//TextHighLightの拡大率を変える
	public void changeTextHighLightScale(){
		int length = mTextHighLightArea.getChildCount();
		int marginTop = 0;
		int marginWidth = 0;
		for ( int i = 0; i < length; i++) {
				Text highlight = currentHighLights.get(i);
				float postScale = mState.mPageSize;
				marginTop = (int)ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf(), postScale, mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);
				marginWidth = (int)ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf(), postScale, mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);
				float scale = mState.getCurrentScale();

				// For HD books, match coordinates are rescaled from mBook width to the laid-out
				// width. Example: getBookWf 1200 over width 600 gives size 2; x 50 with postScale
				// 1.5 becomes 150, and at scale 2 lp.x is 300.
				float size = 1.0f;
				if(mState.isHasHDBook()){
					size = mState.getBookWf() / mState.mBook.getW();
				}
	
				float w = (float) (int)(highlight.getW() * size*postScale );
				float h = (float) (int)(highlight.getH() * size*postScale );
				float x = (float) (int)(highlight.getX() * size*postScale );
				float y = (float) (int)(highlight.getY() * size*postScale );
	
				int scaledMarginTop = (int)(marginTop * scale);
				int scaledMarginWidth = (int)(marginWidth * scale);
				
				LayoutParams lp = new LayoutParams(
						(int) (w * scale),
						(int) (h * scale),
						(int) (x * scale),
						(int) (y * scale));
				
				// Matches on the right page of a spread shift right by one scaled page width.
				if( mState.isLandscape() && mState.mIsSpread){
					if( highlight.getPageNum() == mState.getSpreadRightPageNo(mState.getCurrentPageNo()) ){
						lp.x += (int)(mState.getBookWf() * postScale * scale);
					}
				}
				mTextHighLightArea.getChildAt(i).setLayoutParams(lp);
		}
		// Scroll is reset before the current translation is reapplied.
		mTextHighLightArea.scrollTo(0, 0);
		scrollTextHighLight();
	}

	public void changeTextHighLightScale(ImageView images,int anime) {
		
		// During a pinch-in, the scale-based version above is used instead. Otherwise postScale
		// comes from the display, book, orientation and magnification. When anime is not 0, or in
		// landscape no-spread, postScale is fixed at 3.0 and positions use the image view's scale
		// without margins.
		if( !mState.mIsNowPinchIn ){
			int length = mTextHighLightArea.getChildCount();
			for (int i = 0; i < length; i++) {
				Text highlight = currentHighLights.get(i);
				float postScale = ViewerUtil.getPostScale(mState.mDisplayInfo
						.getWidthPixels(), mState.mDisplayInfo
						.getHeightPixels(), mState
						.getBookWf(), mState.getBookHf(), mState
						.getOrientation(), mState
						.getMagnification(anime),mState.mIsSpread);
				int marginTop = (int) ViewerUtil.getPostTranslateY(
						mState.mDisplayInfo.getHeightPixels(),
						mState.getBookHf(), postScale, mState
								.getOrientation() ,mState.isMinScale(),mState.mIsSpread);
				int marginWidth = (int) ViewerUtil.getPostTranslateX(
						mState.mDisplayInfo.getWidthPixels(),
						mState.getBookWf(), postScale, mState
								.getOrientation(),mState.isMinScale(), mState.mIsSpread);

				if( anime != 0 || ( mState.isLandscape() && !mState.mIsSpread ) ){
					postScale = 3.0f;
				}

				float w = (float) (int) (highlight.getW() * postScale);
				float h = (float) (int) (highlight.getH() * postScale);
				float x = (float) (int) (highlight.getX() * postScale);
				float y = (float) (int) (highlight.getY() * postScale);

				LayoutParams lp = new LayoutParams((int) w,
						(int) h, (int) x + marginWidth,
						(int) y + marginTop);
				if( anime != 0 || ( mState.isLandscape() && !mState.mIsSpread)){
					float scale = mViewer.getScaleByImageView(images);
					lp = new LayoutParams((int) (w * scale),
							(int) (h * scale), (int) (x * scale),
							(int) (y * scale));
				}
				
				if( mState.isLandscape() && mState.mIsSpread){
					if( highlight.getPageNum() == mState.getSpreadRightPageNo(mState.getCurrentPageNo()) ){
						if( anime == 0 ){
							lp.x += (int)(mState.getBookWf() * postScale);
						}else{
							float scale = mViewer.getScaleByImageView(images);
							lp.x += (int)(mState.getBookWf() * 3.0f * scale);
						}
					}
				}
				mTextHighLightArea.getChildAt(i).setLayoutParams(lp);
			}
			mTextHighLightArea.scrollTo(0, 0);
			
			// At base magnification in portrait or spread, both views return to the origin;
			// otherwise the overlay follows the page translation.
			if( (anime == 0 && mState.isPortrait() ) || (anime == 0 && mState.isLandscape() && mState.mIsSpread )){
				images.scrollTo(0, 0);
				mTextHighLightArea.scrollTo(0, 0);
				mTextHighLightArea.scrollTo(0, 0);
			}else{
				scrollTextHighLight();
			}
		}else{
			changeTextHighLightScale( );
		}
	}
	
	public ImageView createTextHighLight(Text highlight){
		// Only the color is set here; size and position are set by changeTextHighLightScale.
		ImageView link = new ImageView( mViewer.getApplicationContext() );
		int color = getTextHighLightColor(highlight);
		link.setBackgroundColor( color );
		return link;
	}
	
	public int getTextHighLightColor(Text highlight){
		String color;
		
		if( isCurrentChoiceHighLight( highlight ) ){
			if( mState.mBook.getPageSearchSelectedColor().equals("") ){
				color = "255000000";
			}else{
				color = mState.mBook.getPageSearchSelectedColor();
			}
		}else{
			if( mState.mBook.getPageSearchColor().equals("") ){
				color = "000255000";
			}else{
				color = mState.mBook.getPageSearchColor();
			}
		}

		// The color is read as three 3-digit decimal fields. For example, "128064032" gives r 128,
		// g 64, b 32, drawn with alpha 75 of 255. An empty book color falls back to the built-in
		// default.
		int r = Integer.valueOf(color.substring( 0, 3 ));
		int g = Integer.valueOf(color.substring( 3, 6 ));
		int b = Integer.valueOf(color.substring( 6, 9 ));
		
		return Color.argb(75, r,g, b);
	}
	
	//現在選択されている検索文字か
	public boolean isCurrentChoiceHighLight( Text choiceHighLight ){
		if( mChoiceTextHighLight < 0 ){
			return false;
		}else if( choiceHighLight.equals(TextSearchActivity.matchTexts.get(mChoiceTextHighLight))){
			return true;
		}else{
			return false;
		}
	}
	
	public void getTextHighLight( int pageno ){

		Iterator<Text> medias = TextSearchActivity.matchTexts.iterator();
		// Both the views and the list are cleared first. Every addView is paired with an add, so
		// their indices stay aligned. In landscape spread, matches on either page of the spread
		// containing pageno are kept.
		mTextHighLightArea.removeAllViews();
		currentHighLights = new ArrayList<Text>();
		
		while (medias.hasNext()) {
			Text highlight = medias.next();
			if (mState.isPortrait() == false && mState.mIsSpread) {
				// 見開き横画面
				if( highlight.getPageNum() == mState.getSpreadLeftPageNo(pageno)){
					mTextHighLightArea.addView(createTextHighLight(highlight));
					currentHighLights.add(highlight);
				}
				if( highlight.getPageNum() == mState.getSpreadRightPageNo(pageno)){
					mTextHighLightArea.addView(createTextHighLight(highlight));
					currentHighLights.add(highlight);
				}
			} else {
				if( highlight.getPageNum() == pageno) {
					mTextHighLightArea.addView( createTextHighLight(highlight) );
					currentHighLights.add( highlight);
				}
			}
		}
	}

	/**
	 * Colors change only on the next displayTextHighLight or getTextHighLight call.
	 */
	public void setChoiceTextHighLight(int highLight) {
		mChoiceTextHighLight = highLight;
	}
}
