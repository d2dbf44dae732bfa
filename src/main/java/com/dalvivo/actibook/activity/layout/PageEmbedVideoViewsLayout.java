/*
 * Hosts one embedded page video. It inflates a player panel with a video view and a controller bar
 * (play/pause, seek bar, time labels, full-screen buttons), a pause-mark overlay with a thumbnail,
 * and a loading panel, then switches which panel is visible. A Handler drives a one-second
 * seek-bar refresh loop and a delayed auto-hide of the controller bar. User actions and
 * MediaPlayer callbacks start, pause, stop or seek the video through shared helpers, calling
 * Util.pauseMediaPlayer when a page video starts and Util.resumeMediaPlayer when it pauses or
 * completes. Several static fields are shared by every instance and carry state to
 * FullScreenVideoViewActivity and back; onPrepared reads them and then resets them.
 */
package com.dalvivo.actibook.activity.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvivo.actibook.activity.FullScreenVideoViewActivity;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.PageEmbedVideoView;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.Util;

import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "ViewConstructor" })
public class PageEmbedVideoViewsLayout extends AbsoluteLayout {

	// Base delay in milliseconds: the progress loop reposts after one unit, and controller
	// auto-hide uses multiples such as 2000 or 4000 ms.
	private static final int DELAY_MILLISECONDS = 1000;

	// Message code for ProgressHandler that refreshes the seek bar and played-time label.
	private static final int UPDATE_PROGRESS = 0;

	// Message code for ProgressHandler that hides the controller bar once.
	private static final int HIDE_CONTROLLER = 1;

	private Activity mContext;

	private PageEmbedVideoView mVideoView;

	private ImageButton mPauseButton;

	private ImageButton mPlayButton;

	// Created with the default Handler constructor, so it binds to the Looper of the thread that
	// builds this view, and its messages run there.
	private ProgressHandler mProgressHandler = new ProgressHandler();

	private TextView mPlayedTimeLabel;

	private TextView mTotalTimeLabel;

	private SeekBar mSeekBar;

	// Page link whose width and height are passed to the full-screen activity.
	private PageLink mMovieLink;

	// Set only by setVideoPath; clickPlayer reloads the video from it and setVideoThumbnail reads
	// it, so setVideoPath must come first.
	private String mVideoFilePath;

	private LinearLayout mControllerLayout;

	private RelativeLayout mPlayerLayout;

	private ImageButton mFullScreenButton;

	private ImageButton mUnFullScreenButton;

	private ImageView mPauseMarkView;

	private ImageView mVideoThumbnail;

	// The caller's list of sibling layouts, stored by reference. clickPlayer stops the other
	// entries; null until setVideoViewsLayoutLst is called.
	private ArrayList<PageEmbedVideoViewsLayout> mVideoViewsLayoutLst = null;

	private RelativeLayout mLoadingLayout;

	private FrameLayout mPauseMarkLayout;

	// Flag: whether a video is in full screen, shared by all instances
	private static boolean mIsFullScreen = false;

	// Flag: video play completed status, should be reset when the video is
	// restart to play again
	private static boolean mIsPlayCompleted;

	// Save the playing time information, if view is switch to full screen, will
	// play with current position time
	private static int CURRENT_POSITION = -1;

	// When true, displayControllerBar does nothing and onSingleTapConfirmed only hides the bar.
	private boolean mControllerDisable;

	// Flag: if it is from full screen play and back to normal play finished
	private static boolean mIsBackFromFullScreen;

	private PageEmbedVideoViewListener mPageEmbedVideoViewListener;

	// Static flag for whether full-screen playback was paused; set through setVideoViewStatus,
	// read in onPrepared and reset to false there.
	private static boolean mFullScreenVideoViewIsPause;

	// Position of the ACTION_DOWN on the pause mark, used to measure how far the gesture moved.
	private PointF mStartPoint = new PointF();

	// Pointers seen since ACTION_DOWN; only a one-pointer gesture counts as a tap.
	private int mPointerCount;

	// Stays true while the gesture still looks like a tap on the pause mark; a long horizontal
	// move clears it.
	protected boolean mIsChildEvent;

	// Per-layout status; other layouts read it in clickPlayer, and onPrepared reads it to decide
	// whether to pause the other media player.
	private VideoStatus mVideoStatus = new VideoStatus();

	// Resets three static flags, so building any new layout clears them for every instance. Views
	// must be inflated before the listeners are attached, because the listeners use the views
	// found there.
	private PageEmbedVideoViewsLayout(Activity context, AttributeSet attrs, PageLink movieLink) {
		super(context, attrs);
		this.mContext = context;
		this.mMovieLink = movieLink;
		mFullScreenVideoViewIsPause = false;
		mIsPlayCompleted = false;
		mIsBackFromFullScreen = false;
		initVideoLayoutComponents(context);
		videoViewListenerHandler();
	}

	public PageEmbedVideoViewsLayout(Activity context, PageLink movieLink) {
		this(context, null, movieLink);
	}

	private void initVideoLayoutComponents(Context context) {
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		// attachToRoot is true, so the inflated views become children of this layout and the
		// findViewById calls below can find them by name-based ids.
		mLayoutInflater.inflate(AppInfo.getLayoutIdentifier("embed_videos_layout"), this, true);
		this.mControllerLayout = (LinearLayout) findViewById(AppInfo.getIdIdentifier("controler_layout"));
		this.mVideoView = (PageEmbedVideoView) findViewById(AppInfo.getIdIdentifier("videoview"));
		mVideoView.setKeepScreenOn(true);
		this.mPlayButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("startButton"));
		this.mPauseButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("pauseButton"));
		this.mFullScreenButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("fullScreenButton"));
		this.mUnFullScreenButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("unFullScreenButton"));
		this.mPauseMarkView = (ImageView) findViewById(AppInfo.getIdIdentifier("pause_mark_view"));
		this.mLoadingLayout = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("loading_layout"));
		this.mPauseMarkLayout = (FrameLayout) findViewById(AppInfo.getIdIdentifier("pause_mark_layout"));
		this.mPlayerLayout = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("player_layout"));
		this.mTotalTimeLabel = (TextView) findViewById(AppInfo.getIdIdentifier("duration"));
		this.mPlayedTimeLabel = (TextView) findViewById(AppInfo.getIdIdentifier("has_played"));
		this.mVideoThumbnail = (ImageView) findViewById(AppInfo.getIdIdentifier("video_thumbnail"));
		this.mSeekBar = (SeekBar) findViewById(AppInfo.getIdIdentifier("video_seekbar"));
	}

	private void videoViewListenerHandler() {
		// Only user drags seek; the setProgress calls in updatePlayedTime report fromUser false
		// and are ignored. The bar's max is the duration in ms, so progress is in ms.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				if (fromUser) {
					// Saves the dragged position in the shared CURRENT_POSITION as well as seeking
					// to it.
					setSeekPosition(progress);
					updatePlayedTime(progress);
					mVideoView.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Keeps the bar on screen while dragging; the auto-hide is re-armed 4000 ms after
				// release.
				mProgressHandler.removeMessages(HIDE_CONTROLLER);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mProgressHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 4000);
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The duration is read here because it is only known once the player is prepared.
				initTotalPlayTime();

				// mIsFullScreen is set by the full-screen button or setIsFullscreen, so this
				// branch handles the prepare that follows a return from full screen.
				if (mIsFullScreen) {
					// The video finished while in full screen. It shows the pause mark, clears the
					// flags itself and returns early, which skips the shared reset at the end.
					if (mIsPlayCompleted) {
						mVideoView.pause();
						Util.resumeMediaPlayer();
						displayPauseMarkLayout();
						mFullScreenVideoViewIsPause = false;
						mIsFullScreen = false;
						mIsPlayCompleted = false;

						return;
					}

					// Back from full screen: seek to the position saved in
					// CURRENT_POSITION
					if (CURRENT_POSITION >= 0) {
						setVideoViewSeekPosition(CURRENT_POSITION);
						resetSeekPosition();
					}

					// If the video was paused in full screen, below SDK 11 this branch calls
					// startPlayer; from SDK 11 on it calls pausePlayer.
					if (mFullScreenVideoViewIsPause == true) {
						if (Util.getDeviceAndroidSDKVersion() < 11) {
							startPlayer();
						} else {
							pausePlayer();
						}
					} else { // VideoView current position is playing when exit full screen,
								// need to start video
						if (!mVideoView.isPlaying() && mIsBackFromFullScreen) {
							cancelDelayHideControllerBar();
							displayControllerBar(DELAY_MILLISECONDS * 2);
							startPlayer();
						}
					}
				} else if (mVideoStatus.getVideoPlayStatus() == VideoStatus.VIDEO_PLAY_STATUS_PLAYING) {
					BaseViewerActivity.mIsPageVideoPlaying = true;
					Util.pauseMediaPlayer();
				}

				// Clears the flags so the next prepare is treated as a normal one.
				mIsBackFromFullScreen = false;
				// Reset initial value for later full screen action
				mFullScreenVideoViewIsPause = false;
				mIsFullScreen = false;
			}

		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Resumes the other media player and marks this layout completed. Clearing every
				// message stops the progress loop. mIsPlayCompleted stays true until clickPlayer
				// or onPrepared clears it, and the full-screen button does nothing while it is
				// set.
				BaseViewerActivity.mIsPageVideoPlaying = false;
				Util.resumeMediaPlayer();
				mIsPlayCompleted = true;
				mVideoStatus.setVideoPlayStatus(VideoStatus.VIDEO_PLAY_STATUS_COMPLETED);
				resetSeekPosition();
				cancelAllPostMsg();

				if (mControllerLayout.getVisibility() == View.VISIBLE) {
					forceHideControllerBar();
				}

				mVideoView.stopPlayback();
				resetControllerBar();
				mPauseMarkLayout.setVisibility(View.VISIBLE);
				mPauseMarkLayout.bringToFront();
				mPlayerLayout.setVisibility(View.GONE);
			}

		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Every error (unknown, server died, ...) stops playback and notifies the listener.
				// setPageEmbedVideoViewDownloadListener must have been called before this point.
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				default:
					stopPlayer();
					mPageEmbedVideoViewListener.onPlayError();
					break;
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});

		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts the 4000 ms auto-hide timer before starting, so startPlayer sees a
				// pending hide and does not arm a second one.
				cancelDelayHideControllerBar();
				sendHideControllerBarMsg(DELAY_MILLISECONDS * 4);
				startPlayer();
			}

		});

		mPauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// pausePlayer shows the bar again with a fresh 4000 ms timer, now with the play
				// button, since the view is no longer playing.
				cancelDelayHideControllerBar();
				if (mVideoView.isPlaying()) {
					pausePlayer();
					Util.resumeMediaPlayer();
				}
			}
		});

		mFullScreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while already full screen or after completion. The position is saved in
				// the static CURRENT_POSITION before local playback is stopped, and the activity
				// is started with FLAG_ACTIVITY_NEW_TASK.
				if (!mIsFullScreen && !mIsPlayCompleted) {
					mIsFullScreen = true;

					mFullScreenVideoViewIsPause = false;
					CURRENT_POSITION = mVideoView.getCurrentPosition();
					Intent intent = new Intent(mContext, FullScreenVideoViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(AppConstants.EXTRA_VIDEO_FILE_PATH, mVideoFilePath);
					intent.putExtra(AppConstants.EXTRA_VIDEO_CURRENT_POSITION, CURRENT_POSITION);
					// The pause extra is true when the view is not playing at the moment of the
					// click.
					intent.putExtra(AppConstants.EXTRA_VIDEO_IS_PAUSE, mVideoView.isPlaying() == true ? false : true);
					intent.putExtra(AppConstants.EXTRA_VIDEO_W, mMovieLink.getW());
					intent.putExtra(AppConstants.EXTRA_VIDEO_H, mMovieLink.getH());

					stopPlayer();

					mContext.startActivity(intent);
				}
			}
		});

		// Handle taps on mPauseMarkView and forward its touch events to the
		// activity.
		mPauseMarkView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				// ACTION_MASK strips the pointer-index bits, so ACTION_POINTER_DOWN from any extra
				// finger reaches its case.
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mStartPoint.set(event.getX(), event.getY());
					mPointerCount = 1;
					mIsChildEvent = true;
					break;
				case MotionEvent.ACTION_MOVE:
					float moveX = event.getX() - mStartPoint.x;
					float moveY = event.getY() - mStartPoint.y;
					float moveLen = (float) Math.sqrt(moveX * moveX + moveY * moveY);

					// A long horizontal move is a swipe, not a tap
					if (moveLen > 30 && Math.abs(moveX) > 100) {
						mIsChildEvent = false;
					}

					break;
				case MotionEvent.ACTION_UP:
					// A one-finger tap starts this video, and the event is consumed here without
					// being passed to the activity.
					if (mIsChildEvent && mPointerCount == 1) {
						mIsChildEvent = false;

						clickPlayer();

						event.setLocation(event.getRawX(), event.getRawY());// redirect
																			// x,y
																			// value
						return true;
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					++mPointerCount;
					break;
				default:
					break;
				}
				// All other events go to the hosting activity's onTouchEvent in raw screen
				// coordinates instead of view-local ones. Returning true keeps the rest of the
				// gesture coming to this view.
				event.setLocation(event.getRawX(), event.getRawY());
				mContext.onTouchEvent(event);
				return true;
			}
		});
	}

	// Clears the completed flag, pauses the other media player, shows the player panel and drops
	// any saved position, so playback is not resumed from an earlier seek.
	private void clickPlayer() {
		mIsPlayCompleted = false;

		Util.pauseMediaPlayer();

		displayPlayerLayout();

		resetSeekPosition();

		// stop every other video layout except this one
		if (mVideoViewsLayoutLst != null) {
			for (PageEmbedVideoViewsLayout videoViewLayout : mVideoViewsLayoutLst) {
				PageEmbedVideoView videoView = videoViewLayout.getVideoView();
				// Skips this layout by comparing video views, and stops only siblings whose
				// download has completed.
				if (videoView != null && !videoView.equals(mVideoView) && videoViewLayout.getVideoStatus().isDownloadCompleted()) {
					videoView.setVisibility(View.GONE);
					videoViewLayout.stopPlayer();
					videoViewLayout.displayPauseMarkLayout();
				}
			}
		}
		if (mVideoView != null && !mVideoView.isPlaying()) {
			// Reloads the file, because stopPlayer and completion call stopPlayback; playback
			// starts at once, and onPrepared runs later when preparation ends.
			mVideoView.setVideoPath(mVideoFilePath);
			displayControllerBar(DELAY_MILLISECONDS * 2);
			startPlayer();
		}
	}

	private Bitmap getVideoThumbnail(String videoPath, float width, float height) {
		Bitmap bitmap = null;
		// 获取视频的缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, Thumbnails.MICRO_KIND);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) width, (int) height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * start playing
	 * 
	 */
	public void startPlayer() {
		// Marks a page video as playing, refreshes the duration and status, and arms an auto-hide
		// only if none is pending, so a timer set by the caller is kept.
		Util.pauseMediaPlayer();

		BaseViewerActivity.mIsPageVideoPlaying = true;
		initTotalPlayTime();
		mVideoStatus.setVideoPlayStatus(VideoStatus.VIDEO_PLAY_STATUS_PLAYING);

		if (!mProgressHandler.hasMessages(HIDE_CONTROLLER)) {
			mProgressHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, DELAY_MILLISECONDS * 4);
		}

		displayPauseStatus();

		// Removing pending updates before sending a new one keeps a single refresh chain;
		// otherwise two chains would each repost every second.
		cancelUpdateSeekBar();

		// Shows a saved position on the label before the first refresh; -1 (none) and 0 are
		// skipped.
		if (CURRENT_POSITION > 0) {
			updatePlayedTime(CURRENT_POSITION);
		}

		mProgressHandler.sendEmptyMessage(UPDATE_PROGRESS);
		mVideoView.start();
	}

	private void initTotalPlayTime() {
		// Example: a duration of 3725000 ms gives 3725 s, so 1 h, 2 min, 5 s, and the label reads
		// "01:02:05".
		int totalTime = mVideoView.getDuration();
		mSeekBar.setMax(totalTime);

		// Second
		totalTime /= 1000;
		// Get Hour
		int hour = (totalTime / 60) / 60;
		// Get Minutes
		int min = (totalTime / 60) % 60;
		// Get Second
		int sec = totalTime % 60;

		mTotalTimeLabel.setText(String.format("%02d:%02d:%02d", hour, min, sec));
	}

	public void setVideoViewSeekPosition(int currentPosition) {
		if (mVideoView != null) {
			// A position of 0 is sent as 1 ms; the label is updated to the same value.
			currentPosition = currentPosition == 0 ? 1 : currentPosition;
			mVideoView.seekTo(currentPosition);
			updatePlayedTime(currentPosition);
		}
	}

	public void pausePlayer() {
		// Stops the progress loop and shows the bar for 4000 ms with the play button, since the
		// view is then paused.
		BaseViewerActivity.mIsPageVideoPlaying = false;
		cancelUpdateSeekBar();
		mVideoView.pause();
		displayControllerBar(DELAY_MILLISECONDS * 4);
	}

	public void setVideoPath(String path) {
		mVideoView.setVideoPath(path);
		// Also keeps the path for clickPlayer's reload and for thumbnail creation.
		mVideoFilePath = path;
	}

	public ImageButton getUnFullScreenButton() {
		return mUnFullScreenButton;
	}

	public PageEmbedVideoView getVideoView() {
		return mVideoView;
	}

	public PageLink getMovieLink() {
		return mMovieLink;
	}

	private void cancelUpdateSeekBar() {
		mProgressHandler.removeMessages(UPDATE_PROGRESS);
	}

	public void cancelAllPostMsg() {
		// A null token removes every pending message, which stops both the progress loop and any
		// pending hide.
		mProgressHandler.removeCallbacksAndMessages(null);
	}

	private void hideControllerBar() {
		mControllerLayout.setVisibility(View.GONE);
	}

	public void forceHideControllerBar() {
		// Cancels any pending hide as well, so an old timer is not left behind after the bar is
		// hidden.
		cancelDelayHideControllerBar();
		mControllerLayout.setVisibility(View.GONE);
	}

	public void displayControllerBar(int sendMsgDelayTime) {
		// Chooses the pause or play button from isPlaying, then replaces any pending hide with one
		// after sendMsgDelayTime ms.
		if (!mControllerDisable) {
			mControllerLayout.setVisibility(View.VISIBLE);

			if (mVideoView != null && mVideoView.isPlaying()) {
				displayPauseStatus();
			} else {
				displayPlayStatus();
			}

			cancelDelayHideControllerBar();
			sendHideControllerBarMsg(sendMsgDelayTime);
		}
	}

	public void setIsFullscreen(boolean isFullscreen) {
		// Writes the static flag shared by every instance, which onPrepared reads on the next
		// prepare.
		mIsFullScreen = isFullscreen;
	}

	public void displayUnFullscreenImage() {
		mFullScreenButton.setVisibility(View.GONE);
		mUnFullScreenButton.setVisibility(View.VISIBLE);
	}

	public void setSeekPosition(int currentPosition) {
		// Static and shared by every instance; -1 means no saved position.
		CURRENT_POSITION = currentPosition;
	}

	public void resetSeekPosition() {
		CURRENT_POSITION = -1;
	}

	private void sendHideControllerBarMsg(int sendMsgDelayTime) {
		mProgressHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, sendMsgDelayTime);
	}

	private void cancelDelayHideControllerBar() {
		mProgressHandler.removeMessages(HIDE_CONTROLLER);
	}

	public void setVideoThumbnail(float width, float height) {
		// Needs setVideoPath first, and decodes the frame on the calling thread.
		mVideoThumbnail.setImageBitmap(getVideoThumbnail(mVideoFilePath, width, height));
		mVideoThumbnail.setVisibility(View.VISIBLE);
	}

	public void displayPauseMarkLayout() {
		// Marks this layout paused, puts the overlay and thumbnail above the hidden player and
		// loading panels, and hides and zeroes the controller bar.
		mVideoStatus.setVideoPlayStatus(VideoStatus.VIDEO_PLAY_STATUS_PAUSED);
		mPauseMarkLayout.setVisibility(View.VISIBLE);
		mPauseMarkLayout.bringToFront();
		mVideoThumbnail.setVisibility(View.VISIBLE);
		mPlayerLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		forceHideControllerBar();
		resetControllerBar();
	}

	public void displayLoadingPage() {
		// The loading, player and pause-mark panels are shown one at a time; bringToFront raises
		// the shown one above its siblings.
		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.bringToFront();
		mPlayerLayout.setVisibility(View.GONE);
		mPauseMarkLayout.setVisibility(View.GONE);
	}

	public void displayPlayerLayout() {
		mPlayerLayout.setVisibility(View.VISIBLE);
		mPlayerLayout.bringToFront();
		mVideoView.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		mPauseMarkLayout.setVisibility(View.GONE);
	}

	public void setVideoViewsLayoutLst(ArrayList<PageEmbedVideoViewsLayout> pageMovieViewsLayoutLst) {
		// Stores the caller's list by reference, so several layouts can share one list.
		this.mVideoViewsLayoutLst = pageMovieViewsLayoutLst;
	}

	public void clearVideoViewsLayoutLst() {
		// Empties the shared list for every layout that holds it; throws NullPointerException if
		// no list was set.
		this.mVideoViewsLayoutLst.clear();
	}

	public void setControllerBarDisable(boolean flag) {
		mControllerDisable = flag;
	}

	public void setVideoViewStatus(boolean paused) {
		// Writes the static flag, so the value is seen by every instance.
		mFullScreenVideoViewIsPause = paused;
	}

	public boolean getVideoViewStatus() {
		return mFullScreenVideoViewIsPause;
	}

	private void displayPauseStatus() {
		mPauseButton.setVisibility(View.VISIBLE);
		mPlayButton.setVisibility(View.GONE);
	}

	private void displayPlayStatus() {
		mPlayButton.setVisibility(View.VISIBLE);
		mPauseButton.setVisibility(View.GONE);
	}

	private void updatePlayedTime(int currentMillSeconds) {
		// Progress is in ms and the secondary progress is cleared; for example, 65000 ms shows
		// "00:01:05".
		mSeekBar.setProgress(currentMillSeconds);
		mSeekBar.setSecondaryProgress(0);

		// Second
		int currentTime = currentMillSeconds / 1000;

		// Get Hour
		int hour = (currentTime / 60) / 60;
		// Get Minutes
		int min = (currentTime / 60) % 60;
		// Get Second
		int sec = currentTime % 60;

		mPlayedTimeLabel.setText(String.format("%02d:%02d:%02d", hour, min, sec));
	}

	private void resetControllerBar() {
		// Zeroes only the seek bar and the played-time label; the total-time label keeps the
		// duration.
		if (mVideoView != null) {
			if (mSeekBar != null) {
				mSeekBar.setProgress(0);
			}
			if (mPlayedTimeLabel != null) {
				mPlayedTimeLabel.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
			}
		}
	}

	// UPDATE_PROGRESS reposts itself every second until it is removed by cancelUpdateSeekBar() or
	// cancelAllPostMsg(). HIDE_CONTROLLER hides the controller bar once.
	private class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_PROGRESS:
				// Runs on the handler's thread; each refresh reposts itself after
				// DELAY_MILLISECONDS.
				int currentMillSeconds = mVideoView.getCurrentPosition();
				updatePlayedTime(currentMillSeconds);
				if (mVideoView != null) {
					sendEmptyMessageDelayed(UPDATE_PROGRESS, DELAY_MILLISECONDS);
				} else {
					removeMessages(UPDATE_PROGRESS);
				}
				break;
			case HIDE_CONTROLLER:
				// Hides without checking mControllerDisable, since hiding is always allowed.
				hideControllerBar();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	public ImageView getPauseMarkView() {
		return mPauseMarkView;
	}

	public void setIsBackFromFullScreen(boolean b) {
		// Static flag that onPrepared reads to decide whether to restart playback after full
		// screen; onPrepared resets it.
		mIsBackFromFullScreen = b;
	}

	public boolean isFullScreen() {
		// The flag is static, so this returns true if any instance has entered full screen.
		return mIsFullScreen;
	}

	public VideoStatus getVideoStatus() {
		return mVideoStatus;
	}

	public void setPageEmbedVideoViewDownloadListener(PageEmbedVideoViewListener l) {
		// The listener is notified through onPlayError from the error callback.
		this.mPageEmbedVideoViewListener = l;
	}

	public void stopPlayer() {
		// Stops playback, marks this layout paused and clears every pending message; it leaves the
		// visible panels as they are.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView.destroyDrawingCache();
		}
		mVideoStatus.setVideoPlayStatus(VideoStatus.VIDEO_PLAY_STATUS_PAUSED);

		cancelAllPostMsg();
	}

	/**
	 * @return the mPlayerLayout
	 */
	public RelativeLayout getPlayerLayout() {
		return mPlayerLayout;
	}

	public void onSingleTapConfirmed() {
		// Toggles the bar on a confirmed single tap, with a 4000 ms auto-hide when it is shown;
		// while disabled, it only hides.
		if (!mControllerDisable) {
			if (mControllerLayout.getVisibility() == View.GONE || mControllerLayout.getVisibility() == View.INVISIBLE) {
				displayControllerBar(DELAY_MILLISECONDS * 4);
			} else {
				forceHideControllerBar();
			}
		} else {
			forceHideControllerBar();
		}
	}

	// Holds per-layout play and download state. Setting either download flag to true clears the
	// other; setting one to false leaves the other unchanged, for example setDownloading(true)
	// then setDownloadCompleted(true) leaves only completed true.
	public class VideoStatus {
		static final int VIDEO_PLAY_STATUS_PLAYING = 0x0400;
		static final int VIDEO_PLAY_STATUS_COMPLETED = 0x0402;
		static final int VIDEO_PLAY_STATUS_PAUSED = 0x0403;

		// Flag: Video has download completed
		private boolean isDownloadCompleted;

		// Flag: Video download thread is running
		private boolean isDownloading;

		private int seekPosition;

		/**
		 * A new layout starts as paused until startPlayer or onCompletion changes it.
		 */
		private int videoStatus = VIDEO_PLAY_STATUS_PAUSED;// By default value, the
															// status is pause

		public int getSeekPosition() {
			return seekPosition;
		}

		public void setSeekPosition(int seekPosition) {
			this.seekPosition = seekPosition;
		}

		public int getVideoPlayStatus() {
			return videoStatus;
		}

		public void setVideoPlayStatus(int videoStatus) {
			this.videoStatus = videoStatus;
		}

		public boolean isDownloadCompleted() {
			return isDownloadCompleted;
		}

		public void setDownloadCompleted(boolean isDownloadCompleted) {
			if (isDownloadCompleted) {
				this.isDownloading = false;
			}
			this.isDownloadCompleted = isDownloadCompleted;
		}

		public boolean isDownloading() {
			return isDownloading;
		}

		public void setDownloading(boolean isDownloading) {
			if (isDownloading) {
				this.isDownloadCompleted = false;
			}
			this.isDownloading = isDownloading;
		}
	}
}
