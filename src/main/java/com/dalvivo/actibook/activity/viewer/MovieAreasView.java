/*
 * Overlays embedded video players on the viewer's current page or spread, one per embedded-video
 * link, positioned and scaled to follow the page view. getPageMovie builds players only while the
 * overlay is empty. Each player comes from createVideoViewLayout, which adds it to a shared list
 * and hands it to videoHandler. videoHandler either starts playback from a stored file or shows a
 * loading page, possibly requesting a download. changePageMovieScale maps link coordinates to
 * pixels, scrollPageMovie follows the page pan, and hidePageMovie stops and removes every player.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.dalvivo.actibook.activity.layout.PageEmbedVideoViewsLayout;
import com.dalvivo.actibook.activity.layout.PageEmbedVideoViewsLayout.VideoStatus;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Util;

import java.util.ArrayList;

public class MovieAreasView extends AbsoluteLayout {

	/**
	 * Every player built by createVideoViewLayout is appended here and canAutoPlay scans it; it is
	 * emptied only through clearVideoViewsLayoutLst.
	 */
	private ArrayList<PageEmbedVideoViewsLayout> mVideoViewsLayoutLst = new ArrayList<PageEmbedVideoViewsLayout>();

	private BaseViewerActivity mViewer;
	private ViewerState mState;
	private ArrayList<PageLink> mMoviesList;

	/**
	 * Touch-tracking state shared by all players' listeners, so an ACTION_DOWN on any player
	 * resets it.
	 */
	private PointF mStartPoint = new PointF();
	private boolean mIsChildEvent;

	public MovieAreasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before the other methods, which read the viewer's state and link list through these
	 * fields.
	 */
	public void init(BaseViewerActivity viewer) {
		mViewer = viewer;
		mState = mViewer.mState;
		mMoviesList = mViewer.mPagelinks;
	}

	public PageEmbedVideoViewsLayout createVideoViewLayout(final PageLink movieLink) {
		final PageEmbedVideoViewsLayout playerLayout = new PageEmbedVideoViewsLayout(mViewer, movieLink);
		mVideoViewsLayoutLst.add(playerLayout);

		playerLayout.setOnTouchListener(new PageEmbedVideoViewTouchListener(playerLayout));

		final VideoStatus status = playerLayout.getVideoStatus();
		final String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId, mState.mBookCsid, movieLink.getUrl());

		// This listener is also passed to videoDownloadTaskStart on a play error, so a finished
		// download calls onLoadingComplete and retries playback.
		playerLayout.setPageEmbedVideoViewDownloadListener(new PageEmbedVideoViewListener() {

			@Override
			public void onLoadingStart() {
				status.setDownloading(true);
			}

			@Override
			public void onLoadingComplete() {
				playerLayout.setVideoPath(FileCache.replaceSystemFileName(videoFilePath));
				if (FileCache.isExists(videoFilePath)) {
					startPlayer(playerLayout, movieLink, status);
				} else {
					playerLayout.displayLoadingPage();
				}
			}

			@Override
			public void onPlayError() {
				playerLayout.displayLoadingPage();

				// Every other child is re-run through videoHandler; the cast expects all children
				// to be player layouts.
				int count = getChildCount();
				for (int i = 0; i < count; i++) {
					PageEmbedVideoViewsLayout playerLayout2 = (PageEmbedVideoViewsLayout) getChildAt(i);
					VideoStatus status2 = playerLayout2.getVideoStatus();
					if (!playerLayout.equals(playerLayout2)) {
						videoHandler(playerLayout2, status2);
					}
				}

				// A new download is requested only when this player is not already marked as
				// downloading.
				if (!status.isDownloading()) {
					mViewer.videoDownloadTaskStart(mState.getCurrentPageNo(), movieLink, this);
				}
			}
		});

		playerLayout.setVideoViewsLayoutLst(mVideoViewsLayoutLst);
		// Handled immediately so a file already on storage starts playing or shows its pause mark
		// at once.
		videoHandler(playerLayout, status);

		return playerLayout;
	}

	/**
	 * Players already marked as playing are left untouched; every other child is set up again.
	 */
	public void initPlayer() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			PageEmbedVideoViewsLayout playerLayout = (PageEmbedVideoViewsLayout) getChildAt(i);
			VideoStatus status = playerLayout.getVideoStatus();
			if (status.getVideoPlayStatus() != AppConstants.PLAYER_PLAYING) {
				videoHandler(playerLayout, status);
			}
		}
	}

	private void videoHandler(final PageEmbedVideoViewsLayout playerLayout, final VideoStatus status) {

		final PageLink movieLink = playerLayout.getMovieLink();
		final String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId, mState.mBookCsid, movieLink.getUrl());
		playerLayout.setVideoPath(FileCache.replaceSystemFileName(videoFilePath));

		if (FileCache.isExists(videoFilePath)) {
			startPlayer(playerLayout, movieLink, status);
		} else {
			// A file still missing after all downloads finished is requested again, with pending
			// player messages cancelled and the status set to stopped first.
			if (mViewer.mIsAllDownloadCompleted) {
				
				playerLayout.cancelAllPostMsg();
				status.setVideoPlayStatus(AppConstants.PLAYER_STOP);
				// 全ダウンロード完了後も動画ファイルがない場合、再度ダウンロードを始める
				mViewer.videoDownloadTaskStart(mState.getCurrentPageNo(), movieLink, new PageEmbedVideoViewListener() {

					@Override
					public void onLoadingStart() {
						status.setDownloadCompleted(false);
					}

					@Override
					public void onLoadingComplete() {
						if (FileCache.isExists(videoFilePath)) {
							startPlayer(playerLayout, movieLink, status);
						} else {
							playerLayout.displayLoadingPage();
						}
					}

					@Override
					public void onPlayError() {
					}
				});
			}
			// The loading page is shown whenever the file is missing, whether or not a new
			// download was started.
			playerLayout.displayLoadingPage();
		}
	}

	public void startPlayer(PageEmbedVideoViewsLayout playerLayout, PageLink movieLink, VideoStatus status) {

		// Reaching here means the file exists, so the status records the download as complete
		// before any playback decision.
		status.setDownloadCompleted(true);

		playerLayout.setVideoThumbnail(movieLink.getW(), movieLink.getH());

		// Playback starts only for auto links that canAutoPlay allows; otherwise the player waits
		// behind the pause mark.
		if (movieLink.isAuto() && canAutoPlay()) {
			playerLayout.displayPlayerLayout();
			playerLayout.displayControllerBar(AppConstants.SHORT_PLAYER_CONTROL_DELAY_TIME);
			playerLayout.startPlayer();
		} else {
			playerLayout.displayPauseMarkLayout();
		}
	}

	private boolean canAutoPlay() {
		// 自動再生可否(posterが表示されたとき、ほかのmovieが自動再生中確認)

		if (BaseViewerActivity.mIsVideoPlay || mViewer.isPauseMovies) {
			return false;
		}

		// With a single auto link the player-state scan below is skipped, so this returns true
		// even if that player is already playing.
		if (mVideoViewsLayoutLst.size() == 1 && mVideoViewsLayoutLst.get(0).getMovieLink().isAuto()) {
			return true;
		}

		// Any player actually playing, or any auto player whose status says playing, blocks auto
		// play for the caller.
		for (PageEmbedVideoViewsLayout playerLayout : mVideoViewsLayoutLst) {
			if (playerLayout.getVideoView().isPlaying() || (playerLayout.getMovieLink().isAuto() && playerLayout.getVideoStatus().getVideoPlayStatus() == AppConstants.PLAYER_PLAYING)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * ページ上でscrollを発生したとき
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		scrollPageMovie();
		Log.v("INFO", "onScroll");
		// Returning false leaves the scroll gesture unconsumed.
		return false;
	}

	public void getPageMovie(int pageno) {
		// Players are built only into an empty overlay, so showing another page needs
		// hidePageMovie first.
		if (getChildCount() <= 0) {
			for (PageLink movieLink : mMoviesList) {
				if (movieLink.getKind() == AppConstants.LINK_PAGE_EMBEDVIDEO) {
					if (!mState.isPortrait() && mState.mIsSpread) {
						if (movieLink.getPage() == mState.getSpreadLeftPageNo(pageno)) {
							addView(createVideoViewLayout(movieLink));
						}
						if (movieLink.getPage() == mState.getSpreadRightPageNo(pageno)) {
							addView(createVideoViewLayout(movieLink));
						}
					} else if (movieLink.getPage() == pageno) {
						addView(createVideoViewLayout(movieLink));
					}
				}
			}
		}
	}

	/**
	 * Only the exact page number is matched; spread partner pages are not considered.
	 */
	public boolean isPageContainMovie(int pageno) {
		boolean flag = false;
		for (PageLink pageLink : mMoviesList) {
			if (pageLink.getPage() == pageno && pageLink.getKind() == AppConstants.LINK_PAGE_EMBEDVIDEO) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public void displayMovie(int pageNo, boolean isPushMenu) {
		setVisibility(View.VISIBLE);
		changePageMovieScale();
		scrollPageMovie();
	}

	public void displayMovie(int pageNo) {
		displayMovie(pageNo, false);
		displayMovie(pageNo - 1, false);
	}

	public void hidePageMovie() {

		// Also resets the viewer's global playing flag and pause flag.
		setVisibility(View.GONE);
		BaseViewerActivity.mIsPageVideoPlaying = false;
		mViewer.isPauseMovies = false;
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			PageEmbedVideoViewsLayout child = (PageEmbedVideoViewsLayout) getChildAt(i);
			child.stopPlayer();
			child.resetSeekPosition();
			clearVideoViewsLayoutLst();
			child.clearVideoViewsLayoutLst();
		}

		// Views are removed only after each child is stopped and its seek position reset.
		removeAllViews();

	}

	/**
	 * 現在のページの表示位置に合わせてスクロールする
	 */
	public void scrollPageMovie() {
		// Scrolling by the negated translation moves the children together with the panned page.
		scrollTo((int) -mState.getCurrentView().getTranslateX(), (int) -mState.getCurrentView().getTranslateY());
	}

	public void changePageMovieScale() {
		int sdkVersion=Util.getDeviceAndroidSDKVersion();
		// On API levels from Froyo up to but not including Ice Cream Sandwich, players survive
		// only at minimum scale; otherwise hidePageMovie removes them all and the loop below sees
		// zero children.
		if (sdkVersion >= Build.VERSION_CODES.FROYO && sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (!mState.isMinScale()) {
				hidePageMovie();
			} else {
				setVisibility(View.VISIBLE);
			}
		}

		int count = getChildCount();
		// Minimum sizes of 180 by 85 dp converted to pixels, e.g. 360 by 170 at 320 dpi.
		float MIN_VIDEO_WIDTH = 180 * (mState.mDisplayInfo.getDensityDpi() / 160f);
		float MIN_VIDEO_HEIGHT = 85 * (mState.mDisplayInfo.getDensityDpi() / 160f);

		Bitmap bit = BitmapFactory.decodeResource(getResources(), AppInfo.getDrawableIdentifier("play"));
		int bitW = bit.getWidth();
		int bitH = bit.getHeight();

		for (int i = 0; i < count; i++) {
			PageEmbedVideoViewsLayout playerLayout = (PageEmbedVideoViewsLayout) getChildAt(i);
			PageLink movieLink = playerLayout.getMovieLink();

			float postScale = mState.mPageSize;
			float scale = mState.getCurrentScale();
			float wL = 1;
			if (mState.isHasHDBook()) {
				// For HD books link coordinates are rescaled by the ratio of the book width
				// reported by the state to the book entity's width.
				wL = mState.getBookWf() / mState.mBook.getW();
			}

			// Example: link width 200, wL 1, page size 1.5 gives w 300; at current scale 2 the
			// layout width becomes 600.
			int w = ((int) (movieLink.getW() * wL * postScale));
			int h = ((int) (movieLink.getH() * wL * postScale));
			int x = ((int) (movieLink.getX() * wL * postScale));
			int y = ((int) (movieLink.getY() * wL * postScale));
			// LayoutParamsを改修して動画のサイズと位置を調整
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int) (w * scale), (int) (h * scale), (int) (x * scale), (int) (y * scale));
			ImageView markView = playerLayout.getPauseMarkView();
			Matrix matrix = new Matrix();
			// The play mark is scaled to half the shorter side and centred; for 600 by 400 pixels
			// the else branch scales the bitmap height to 200 and translates by (600-200)/2=200
			// and 400/4=100.
			if (w <= h) {
				float tempScale = ((w * scale) / 2) / bitW;
				matrix.postScale(tempScale, tempScale);
				matrix.postTranslate((w * scale) / 4, ((h * scale) - (w * scale) / 2) / 2);
			} else {
				float tempScale = ((h * scale) / 2) / bitH;
				matrix.postScale(tempScale, tempScale);
				matrix.postTranslate(((w * scale) - (h * scale) / 2) / 2, (h * scale) / 4);
			}

			markView.setImageMatrix(matrix);

			if (mState.isLandscape() && mState.mIsSpread) {
				// A link on the right page of a landscape spread is shifted right by one scaled
				// book width.
				if (movieLink.getPage() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
					lp.x += (int) (mState.getBookWf() * postScale * scale);

				}
			}

			getChildAt(i).setLayoutParams(lp);

			// 動画が小さい時に動画用のコントロールバーを消す
			if (w * scale <= MIN_VIDEO_WIDTH || h * scale <= MIN_VIDEO_HEIGHT) {
				playerLayout.setControllerBarDisable(true);
				playerLayout.forceHideControllerBar();
			} else {
				playerLayout.setControllerBarDisable(false);
			}

		}
		// Resetting to the origin before scrollPageMovie makes the scroll an absolute position
		// rather than relative to the previous offset.
		scrollTo(0, 0);
		scrollPageMovie();
	}

	public void clearVideoViewsLayoutLst() {
		mVideoViewsLayoutLst.clear();
	}

	private class PageEmbedVideoViewTouchListener implements View.OnTouchListener {

		private PageEmbedVideoViewsLayout mPlayerLayout;

		public PageEmbedVideoViewTouchListener(PageEmbedVideoViewsLayout playerLayout) {
			mPlayerLayout = playerLayout;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			final int action = event.getAction();

			// Masking drops the pointer index so multi-touch actions fall into the same cases.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mStartPoint.set(event.getX(), event.getY());
				mIsChildEvent = true;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - mStartPoint.x;
				float dy = event.getY() - mStartPoint.y;
				float distance = (float) Math.sqrt(dx * dx + dy * dy);
				// A move becomes a swipe only beyond 30 pixels overall and 100 pixels
				// horizontally: dx 120, dy 0 cancels the tap, while dx 0, dy 200 stays a tap
				// candidate.
				if (distance > 30 && Math.abs(dx) > 100) {
					mIsChildEvent = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				// A confirmed tap goes to the player and is consumed without reaching the viewer.
				if (mIsChildEvent) {
					mPlayerLayout.onSingleTapConfirmed();
					mIsChildEvent = false;
					return true;
				}
				break;
			}

			// The event is moved to raw screen coordinates before the viewer handles it, so its
			// position does not depend on the player's offset.
			event.setLocation(event.getRawX(), event.getRawY());
			mViewer.onTouchEvent(event);
			return true;
		}
	}
}
