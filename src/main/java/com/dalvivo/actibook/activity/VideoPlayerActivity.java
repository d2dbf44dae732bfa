/*
 * Plays a page's video full screen and always ends by returning to the viewer with a result.
 * onCreate reads the page extras, points the VideoView at the renamed cache file and installs the
 * listeners. Completion and Back return to the earlier page, and a horizontal flick turns the page
 * through ViewerUtil. A media error reports the page so the viewer can fetch the file again. Every
 * exit goes through leave, which ignores a second exit and stops playback before finishing, while
 * mSeekPosition carries the play position across pause, resume and recreation.
 */
package com.dalvivo.actibook.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ViewerUtil;

/**
 * Plays the downloaded video of a page (pages.xml movie) or of a video link full screen.
 * <p>
 * Extras in: page_no (the video's page), video_file_path (the name before the system-file
 * renaming), total, is_to_right, is_spread, pre_page_no (page to go back to, if any).
 * Results: 1006 with index (1-based page to show), pre_page_no and course (-1 when the user just
 * came back, 0/1 when a flick turned the page); 1007 with video_page_no when the media player
 * fails.
 */
public class VideoPlayerActivity extends ActiBookBaseActivity {

    private static final String TAG = "VideoPlayerActivity";

    private VideoView mVideoView;
    private ProgressBar mProgressIndicator;
    private GestureDetector mGestureDetector;

    private int mPageNo;
    private int mPrePageNo;
    private int mTotal;
    private boolean mIsToRight;
    private boolean mIsSpread;
    // Position kept over onPause/onResume and a recreation (rotation).
    private int mSeekPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppInfo.getLayoutIdentifier("video_player"));

        Intent intent = getIntent();
        // Defaults when the caller sends nothing: page 1, no earlier page (0), and a total equal
        // to the video's page.
        mPageNo = intent.getIntExtra(AppConstants.EXTRA_PAGE_NO, 1);
        mPrePageNo = intent.getIntExtra(AppConstants.EXTRA_PRE_PAGE_NO, 0);
        mTotal = intent.getIntExtra(AppConstants.EXTRA_TOTAL, mPageNo);
        mIsToRight = intent.getBooleanExtra(AppConstants.EXTRA_IS_TO_RIGHT, false);
        mIsSpread = intent.getBooleanExtra(AppConstants.EXTRA_IS_SPREAD, false);
        // The file is stored under its system-file name (".dat").
        String videoFilePath = FileCache.replaceSystemFileName(intent.getStringExtra(AppConstants.EXTRA_VIDEO_FILE_PATH));
        if (savedInstanceState != null) {
            // Restores the position saved by onSaveInstanceState after a recreation such as a
            // rotation.
            mSeekPosition = savedInstanceState.getInt("video_current_position", 0);
        }

        mProgressIndicator = (ProgressBar) findViewById(AppInfo.getIdIdentifier("progress_indicator"));
        mVideoView = (VideoView) findViewById(AppInfo.getIdIdentifier("video"));
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The progress indicator stays visible until the media is ready to play.
                mProgressIndicator.setVisibility(View.GONE);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                returnToPage(getReturnPageNo(), -1);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "media error what=" + what + " extra=" + extra);
                // The viewer checks the file on the server again and downloads it anew.
                Intent data = new Intent();
                data.putExtra(AppConstants.EXTRA_VIDEO_PAGE_NO, mPageNo);
                leave(AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED, data);
                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog of its own and the completion listener is not called.
                return true;
            }
        });
        mVideoView.setVideoPath(videoFilePath);

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector did not see the gesture's down
                // event.
                if (e1 == null) {
                    return false;
                }
                float moveX = e2.getX() - e1.getX();
                // Flicks that move more vertically than horizontally are left alone.
                if (Math.abs(moveX) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                // Finger moved left: course 1, right: course 0 (as in the viewer).
                int course = (moveX < 0) ? 1 : 0;
                boolean isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                int nextPageNo = ViewerUtil.getNextPageNo(mPageNo, mTotal, course, mIsToRight, mIsSpread, isPortrait);
                // When ViewerUtil gives back the same page, the flick turns no page, is not
                // consumed and playback continues.
                if (nextPageNo == mPageNo) {
                    return false;
                }
                returnToPage(nextPageNo, course);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The video view and its controller take the touches, so flicks are read here.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Zero means play from the start; a saved position is sought before start is called.
        if (mSeekPosition > 0) {
            mVideoView.seekTo(mSeekPosition);
        }
        // Also runs on the first showing, so playback starts as soon as the screen appears.
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        // When the screen is finishing, leave has already stopped playback, so no position is read
        // or kept.
        if (!isFinishing()) {
            mSeekPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("video_current_position", mSeekPosition);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumed, so the default Back handling never finishes the screen without a result.
            returnToPage(getReturnPageNo(), -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The page shown before the player, or the video's page when the caller sent none.
     */
    private int getReturnPageNo() {
        // For example, pre_page_no 12 and page_no 14 give 12, while pre_page_no 0 gives 14.
        return (mPrePageNo > 0) ? mPrePageNo : mPageNo;
    }

    private void returnToPage(int pageNo, int course) {
        Intent data = new Intent();
        data.putExtra(AppConstants.EXTRA_INDEX, pageNo);
        // Sent as the earlier page in every case, so a flick result still tells the viewer where
        // the user came from.
        data.putExtra(AppConstants.EXTRA_PRE_PAGE_NO, getReturnPageNo());
        data.putExtra(AppConstants.EXTRA_COURSE, course);
        leave(AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER, data);
    }

    private void leave(int resultCode, Intent data) {
        // Completion, an error, Back and a flick can each call this; the first call wins and later
        // ones are ignored.
        if (isFinishing()) {
            return;
        }
        // Set by the viewer when it started the player; cleared before the viewer gets the result,
        // so its page music, BGM and embedded auto-play work again.
        BaseViewerActivity.mIsVideoPlay = false;
        // Playback is stopped before the result is set and the screen finishes.
        mVideoView.stopPlayback();
        setResult(resultCode, data);
        finish();
    }
}
