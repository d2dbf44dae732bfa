/*
 * Places invisible touch buttons over the shown page for each page link on that page or spread,
 * sizes and positions them to the current zoom and pan, and can flash them with an alpha
 * animation. init must run first, because it parses every link of the book and finds the container
 * layout. getPageLink fills that container and mCurrentPagelinks in the same order, so child i and
 * list entry i are the same link, and changePageLinkScale and displayPageLink depend on that. A
 * tap (down, then up without a drag of more than 30 pixels) opens LinkListActivity, after a
 * download check for video, multi and local HTML5 links or a confirmation for mail and browser
 * links. The shared ViewerState holds the tap flag, the tap start point and the highlight-visible
 * flag.
 */
package com.dalvivo.actibook.activity.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * общий классс для показа PageLink
 *
 */
public class PageLinkAreasView extends AbsoluteLayout{

	/** parseur pagelink  */
	private PageLinkXMLParser pagelinkParser = new PageLinkXMLParser();

	/** AbsoluteLayout pour afficher pagelink  */
	private AbsoluteLayout mPageLinkArea;
	/** liste de pagelink de tout les livres  */
	private ArrayList<PageLink> mPagelinks;
	/** liste de pagelink des pages actuelle  */
	private ArrayList<PageLink> mCurrentPagelinks;
	/** Forculatpour viewactivity  */
	private BaseViewerActivity mViewer;
	/** Viewer etat  */
	private ViewerState mState;
	
	/**
	 * Passed through unchanged to the launched activity as EXTRA_IS_DOWNLOAD_MODE.
	 */
	private Boolean mIsDownloadMode;


	/**
	 *
	 * @param context
	 */
	public PageLinkAreasView(Context context) {
		super(context);
	}

	/**
	 * pre recuperer la liste de la vue
	 *
	 * @param viewer
	 * @param IsDownloadMode
	 */
	public void init(BaseViewerActivity viewer, Boolean IsDownloadMode) {
		this.mViewer = viewer;
		this.mIsDownloadMode = IsDownloadMode;
		// Taken from the viewer here; setViewerState may replace it later.
		this.mState = this.mViewer.mState;

		String pagelinkFilePath = this.mState.mStorage.getCachePath(AppConstants.XML_NAME_PAGELINK);
		// Holds the links of every page of the book, read from the cached page-link XML with the
		// book key and DRM flag; getPageLink filters it per page.
		mPagelinks = pagelinkParser.parse(pagelinkFilePath, this.mState.mKey, this.mState.mIsDrm);

		// The buttons go into this layout from the viewer's own layout, not into this view, so the
		// methods below only work once init has set it.
		mPageLinkArea = (AbsoluteLayout) mViewer.findViewById(AppInfo.getIdIdentifier("PageLinks"));
	}

	public void setViewerState(ViewerState state) {
		this.mState = state;
	}


	/**
	 * Creates the touch area of a page link.
	 *
	 * "2": browser
	 * "4": mailer
	 * "6": movie
	 * "7": 音声 & 画像
	 * "8": html
	 * "9": panel_chat
	 *
	 * @param pagelink
	 * @return Button クリックするエリア
	 */
	public Button createPageLink(PageLink pagelink) {
		Button link = new Button(mViewer.getApplicationContext());
		// Fully transparent, so the area is invisible until displayPageLink colours it.
		link.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
		link.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionevent){
				final int action = motionevent.getAction();
				// Masking drops the pointer index bits, so secondary-pointer events reach their
				// own cases and not the default.
				switch (action & MotionEvent.ACTION_MASK) {

		        case MotionEvent.ACTION_UP:
		        	// The flag is set on ACTION_DOWN and cleared by a drag or by a handled tap, so
		        	// only a tap that stayed near its start opens the link.
		        	if (mState.mIsChildEvent) {

			        	mState.mPerPageNo = mState.getCurrentPageNo();

			        	Intent intent = new Intent(mViewer.getApplicationContext(), LinkListActivity.class);

			        	intent.putExtra(AppConstants.EXTRA_BOOK_ID, mState.mBookId);
		        		intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mState.mBookCsid);
			        	intent.putExtra(AppConstants.EXTRA_PAGE_NO, pagelink.getPage());
		        		intent.putExtra(AppConstants.EXTRA_IS_PAGE_LINK, true);
			        	intent.putExtra(AppConstants.EXTRA_TITLE, pagelink.getTitle());
		        		intent.putExtra(AppConstants.EXTRA_KIND, pagelink.getKind());
			        	intent.putExtra(AppConstants.EXTRA_URL, pagelink.getUrl());
			        	intent.putExtra(AppConstants.EXTRA_GA_ID, mState.mBook.getGAID());
			        	intent.putExtra(AppConstants.EXTRA_IS_DOWNLOAD_MODE, mIsDownloadMode);
			        	intent.putExtra(AppConstants.EXTRA_BOOK_PATH, mState.mStorage.getCacheDir());
		        		// These five kinds are gated by a download check or a confirmation dialog;
		        		// any other kind opens at once.
		        		if ( (pagelink.getKind() == AppConstants.LINK_VIDEO) || (pagelink.getKind() == AppConstants.LINK_MULTI) ||(pagelink.getKind() == AppConstants.LINK_LOCAL_HTML5) || (pagelink.getKind() == AppConstants.LINK_MAIL) || (pagelink.getKind() == AppConstants.LINK_BROWSER)) {
		        			Storage mStorage = mState.mStorage;
		        			String linkUrl = pagelink.getUrl();
		        			String linkFilePath = mStorage.getSDCardMoviePath(mState.mBookId, mState.mBookCsid, linkUrl);
		        			if (pagelink.getKind() == AppConstants.LINK_VIDEO) {

		        				// A video link needs its single file on the SD card; otherwise
		        				// only a notice is shown and nothing opens.
		        				if (!FileCache.isExists(linkFilePath)){
		        					// show info
		        					showDownloadingNowContentsNotUseDialog();

		        				}else{
			    								mViewer.startActivityForResult(intent, 0);
		        				}
		        			}
		        			if (pagelink.getKind() == AppConstants.LINK_MULTI) {

		        				if (!FileCache.multiIsExists(linkFilePath)){
		        					// show info
		        					showDownloadingNowContentsNotUseDialog();

		        				}else{
			    								mViewer.startActivityForResult(intent, 0);
		        				}
		        			}
		        			String html5FilePath = mStorage.getSDCardMoviePath(mState.mBookId, mState.mBookCsid, linkUrl);
		        			// Takes the last path segment as the folder name, e.g. a path ending
		        			// in /a/b gives b; a trailing slash makes no difference because split
		        			// drops trailing empty strings.
		        			String foldername = html5FilePath.split("/")[html5FilePath.split("/").length-1];
		        			if (pagelink.getKind() == AppConstants.LINK_LOCAL_HTML5) {

		        				if (!isAllFileListFileDownload(mState.mBookId,mState.mBookCsid, foldername)){
		        					// show info
		        					showDownloadingNowContentsNotUseDialog();

		        				}else{
			    								mViewer.startActivityForResult(intent, 0);
		        				}
		        			}

		        			if (pagelink.getKind() == AppConstants.LINK_MAIL || pagelink.getKind() == AppConstants.LINK_BROWSER) {
		        				// Mail and browser links open only after the user taps Yes; No
		        				// just closes the dialog.
		        				AlertDialog.Builder MB_builder = new AlertDialog.Builder(mViewer);
		        				 if (pagelink.getKind() == AppConstants.LINK_MAIL) {
		        					 MB_builder.setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_mail"));
		        				 }
		        				 if (pagelink.getKind() == AppConstants.LINK_BROWSER){
		        					 MB_builder.setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_browser"));
		        				 }
		        				MB_builder.setPositiveButton(AppInfo.getStringIdentifier("util_yes"),
		        						new DialogInterface.OnClickListener() {
		        							public void onClick(DialogInterface dialog, int which) {
		        								 mViewer.startActivityForResult(intent, 0);
		        							}
		        						});
		        				MB_builder.setNegativeButton(AppInfo.getStringIdentifier("util_no"),
		        						new DialogInterface.OnClickListener() {
		        							public void onClick(DialogInterface dialog,
		        									int which) {
		        								dialog.dismiss();

		        							}
		        						});
		        				MB_builder.create();
		        				MB_builder.show();
		        			}

		        		}
		        		else {
		        			mViewer.startActivityForResult(intent, 0);
		        		}
		        		// Runs even when the launch was blocked or is waiting on a dialog, so the
		        		// tap is consumed and the highlights are cleared either way.
		        		mState.mIsChildEvent = false;

		        		// The early return below skips forwarding this ACTION_UP to the viewer.
		        		hidePageLink();

		        		return true;
		        	}

		            break;

		        case MotionEvent.ACTION_MOVE:

		        	// Distance from the ACTION_DOWN point; for example a move of (18, 24) gives 30
		        	// and still counts as a tap, while anything farther cancels it.
		        	float dX = motionevent.getX() - mState.startChild.x;
		        	float dY = motionevent.getY() - mState.startChild.y;
		            float dist = FloatMath.sqrt(dX * dX + dY * dY);

		    		// a drag cancels the tap on the link
		    		if (dist > 30.0f) {
		    			mState.mIsChildEvent = false;
		    		}

		            break;

		        case MotionEvent.ACTION_CANCEL:

		            break;

		        case MotionEvent.ACTION_DOWN:

		            mState.startChild.set(motionevent.getX(), motionevent.getY());
		            mState.mIsChildEvent = true;
		            break;

		        case MotionEvent.ACTION_POINTER_UP:
		            break;

		        case MotionEvent.ACTION_POINTER_DOWN:
		        	break;
		        case MotionEvent.ACTION_OUTSIDE:
					break;
				}

				// Rewrites the event to screen coordinates before handing it to the viewer, so
				// pans and zooms that start on a link still reach the page; this changes the event
				// object itself.
				motionevent.setLocation(motionevent.getRawX(), motionevent.getRawY());
        		mViewer.onTouchEvent(motionevent);

				return true;
		   }
		});


		return link;
	}

	/**
	 *
	 * @param e1
	 * @param e2
	 * @param distanceX
	 * @param distanceY
	 * @return
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		// Keeps the buttons aligned with the page while it pans; returning false leaves the scroll
		// unconsumed.
		scrollPageLink();

		Log.v("INFO", "onScroll");

		return false;
	}

	/**
	 *
	 * @param pageno
	 */
	public void getPageLink(int pageno) {
		// Old highlights are cleared before the buttons they belong to are removed.
		hidePageLink();

		Iterator<PageLink> iterator = mPagelinks.iterator();

			mPageLinkArea.removeAllViews();

		// Built in the same order as the addView calls, which keeps child index and list index
		// matched.
		mCurrentPagelinks = new ArrayList<PageLink>();

		while (iterator.hasNext()) {
			PageLink pagelink = iterator.next();

			// panel_chat links get no touch area
			if (pagelink.getKind() != 9) {
				// In a landscape spread a link is kept if its page is the left or the right page
				// of the spread; otherwise it must be exactly pageno.
				if (!mState.isPortrait() && mState.mIsSpread) {
					if ((pagelink.getPage() ==  mState.getSpreadLeftPageNo(pageno))) {
						mPageLinkArea.addView(createPageLink(pagelink));
						mCurrentPagelinks.add(pagelink);
					}

					if (pagelink.getPage() ==  mState.getSpreadRightPageNo(pageno)) {
						mPageLinkArea.addView(createPageLink(pagelink));
						mCurrentPagelinks.add(pagelink);
					}
				}
				else {
					if ((pagelink.getPage() ==  pageno)) {
						mPageLinkArea.addView(createPageLink(pagelink));
						mCurrentPagelinks.add(pagelink);
					}
				}
			}
		}
	}

	/**
	 *
	 * @param pageno
	 */
	public void displayPageLink(int pageno) {
		// Flashes the links of pageno and of pageno - 1, which covers both pages of a spread; each
		// call rescales and rescrolls again.
		displayPageLink(pageno, false);
		displayPageLink(pageno - 1, false);
	}

	/**
	 *
	 * @param pageno
	 */
	public void displayPageLink(int pageno, boolean isPushMenu) {

		// Sizes and scroll are updated before the flash so the highlight lands on the current page
		// position.
		changePageLinkScale();

		scrollPageLink();

		mState.mIsVisiblePageLink = true;
		int highLightCount = 0;
		int countPageLink = mPageLinkArea.getChildCount();
		try {
			// With REVERSE mode each fade-in or fade-out is one run, so n flashes need n*2-1
			// repeats: a value of 3 gives 5 repeats, six 1000 ms runs, ending faded out. A
			// non-number throws, leaves 0 and skips the highlight; a value of 0 gives -1 and also
			// skips it.
			highLightCount = getPageLinkHighLightCount() * 2 - 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Uses i for both the container child and mCurrentPagelinks, so it depends on getPageLink
		// having built both together.
		for (int i = 0; i < countPageLink; i ++) {
			PageLink pagelink = mCurrentPagelinks.get(i);
			if (pageno == pagelink.getPage() || isPushMenu) {

				final int duration = 1000;

				AlphaAnimation alpha = new AlphaAnimation(0.0f, 0.9f);

				alpha.setDuration(duration);
				alpha.setRepeatCount(highLightCount);
				alpha.setRepeatMode(Animation.REVERSE);
				// Keeps the last alpha after the final run instead of snapping back to fully
				// opaque.
				alpha.setFillAfter(true);
				alpha.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Clears the flag so later hidePageLink calls skip resetting.
						mState.mIsVisiblePageLink = false;
					}

				});
				if (highLightCount > 0) {
					mPageLinkArea.getChildAt(i).setBackgroundColor(mState.getPageLinkColor());
					mPageLinkArea.getChildAt(i).setAnimation(alpha);
				}
			}
		}
	}

	public void hidePageLink() {
		// Does nothing unless a highlight is marked visible; when it is, every button goes back to
		// transparent and its animation is dropped.
		if (mState.mIsVisiblePageLink) {
			mState.mIsVisiblePageLink = false;
			int countPageLink = mPageLinkArea.getChildCount();
			for (int i = 0; i < countPageLink; i ++) {

				mPageLinkArea.getChildAt(i).setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
				mPageLinkArea.getChildAt(i).setAnimation(null);

			}
		}
	}

	/**
	 * PagelinkArea 滑动
	 *
	 */
	public void scrollPageLink() {
		if (mPageLinkArea != null) {
			// Scrolls opposite to the page translation so the buttons follow the page; a
			// translation of (-120, 40) gives scrollTo(120, -40).
			mPageLinkArea.scrollTo((int)-mState.getCurrentView().getTranslateX(), (int)-mState.getCurrentView().getTranslateY());
		}
	}

	/**
	 *  ページサイズと画面サイズに合わせて、PageLinkのサイズと座標を変更
	 *
	 */
	public void changePageLinkScale() {
		int countPageLink = mPageLinkArea.getChildCount();

		for (int i = 0; i < countPageLink; i ++) {
			PageLink pagelink = mCurrentPagelinks.get(i);
			// Link coordinates are in book units, scaled first by mPageSize and then by the
			// current zoom.
			float pageWf = mState.mPageSize;
			int postTransY = (int)ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf(),
			pageWf, mState.getOrientation(), mState.isMinScale(),
			mState.mIsSpread);
			int postTransX = (int)ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf(),
			pageWf, mState.getOrientation(), mState.isMinScale(),
			mState.mIsSpread);
			float sf = 1.0f;

    		float currentScale = mState.getCurrentScale();
			// For an HD book, sf rescales link coordinates by the ratio of the current book width
			// to the book's stored width.
			if (mState.isHasHDBook()) {
    			sf = mState.getBookWf() / mState.mBook.getW() ;
    		}
			// Truncated to whole pixels before the zoom is applied; for example x = 100, sf = 1,
			// pageWf = 0.5 and zoom 2 give 50 and then 100.
			float pagelinkWf = (int)(pagelink.getW() * sf * pageWf) ;
			float pagelinkHf = (int)(pagelink.getH() * sf * pageWf) ;
			float pagelinkX = (int)(pagelink.getX() * sf * pageWf) ;
			float pagelinkY = (int)(pagelink.getY() * sf * pageWf) ;
			int postTransY2 = (int)(postTransY * currentScale);
			int postTransX2 = (int)(postTransX * currentScale);
			LayoutParams lp =
    			new LayoutParams((int)(pagelinkWf * currentScale),
    							 (int)(pagelinkHf * currentScale),
    							 (int)(pagelinkX * currentScale),
    							 (int)(pagelinkY * currentScale));
    		// In a landscape spread the right page's links are shifted right by one scaled page
    		// width, since their coordinates are relative to their own page.
    		if (mState.isLandscape()
    				&& mState.mIsSpread
    				&& (pagelink.getPage() == mState.getSpreadRightPageNo(mState.getCurrentPageNo()))) {
    			lp.x = lp.x + (int)(mState.getBookWf() * pageWf * currentScale);
    		}


			mPageLinkArea.getChildAt(i).setLayoutParams(lp);
		}
		// Resets the scroll before reapplying the page translation, so the new layout params are
		// not offset by a stale scroll.
		mPageLinkArea.scrollTo(0, 0);
	    scrollPageLink();
	}

	/**
	 *  PageLinkのハイライト
	 * @return
	 */
   	final int getPageLinkHighLightCount() {
		// Null or empty means one flash; any other value must parse as an integer or
		// Integer.valueOf throws NumberFormatException, which displayPageLink catches.
		String s = this.mState.mBook.getPageLinkHighLight();
		if (s != null) {
			if (!s.equals("")) {
				return Integer.valueOf(s);
			}
		}
		return 1;
	}

	/**
	 * ハンドリングMotionEvent
	 *
	 */
	public void onActionPointerDown(MotionEvent event) {
	}

	/**
	 * ハンドリングMotionEvent
	 *
	 */
	public void onActionDown(MotionEvent event) {

	}

	/**
	 * pagelinkエリアを破棄
	 *
	 */
	public void destroyPageLink() {
		// Safe to call before init, since the container is checked for null.
		if (mPageLinkArea != null) {
		mPageLinkArea.removeAllViews();
		mPageLinkArea.destroyDrawingCache();
		}
	}

	/**
	 *
	 * @param bookId
	 * @param bookCsid
	 * @param foldername
	 * @return
	 */
	private Boolean isAllFileListFileDownload(String bookId, int bookCsid, String foldername) {
		Storage mStorage = this.mState.mStorage;
		// The folder itself must exist first; if it is missing the result is false without looking
		// at the file list.
		String html5FilePath = mStorage.getSDCardMoviePath(bookId, bookCsid, foldername);
		FileListXMLParser fileListParser = new FileListXMLParser();
		// Reads the cached file-list XML, decrypted with the same key and DRM flag as the page
		// links.
		ArrayList<FileList> list = fileListParser.parse(this.getFileListLinkFilePath(), mState.mKey, mState.mIsDrm);
		if (FileCache.isFileListExists(html5FilePath)) {
			for (int i = 0; i < list.size(); i++) {
				String mFoldername = list.get(i).getFoldername();
				if (mFoldername != null && !"".equals(mFoldername)) {
					// Only entries of the matching folder are checked, and every non-empty file of
					// them must exist; if no entry matches, the result is true.
					if (foldername.equals(mFoldername)) {
						if (list.get(i).getFile() != null && !"".equals(list.get(i).getFile())) {
							String htmlPath = html5FilePath + "/" + list.get(i).getFile();
							if (!FileCache.isFileListExists(htmlPath)) {
								return false;
							}
						}
					}
				}

			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 *
	 * @return
	 */
	private final String getFileListLinkFilePath() {
		// Path of the cached file-list XML that isAllFileListFileDownload reads.
		return this.mState.mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);
	}

	public void showDownloadingNowContentsNotUseDialog() {
		// Notice shown when a link's content is not on the device yet; OK only closes the dialog.
		new AlertDialog.Builder(mViewer)
		.setMessage(AppInfo.getString("util_viewer_alert_download_now_contents_not_use_message"))
		.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}
}
