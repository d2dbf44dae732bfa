/*
 * Plays a page's embedded video full screen and hands its playback state back to the page when it
 * closes. onCreate reads the file path, start position, original video size and paused flag from
 * the launching intent, then builds a PageEmbedVideoViewsLayout, seeks to that position, sets the
 * path and wires the un-fullscreen button and taps. onPause records on the layout's VideoStatus
 * whether the video was playing, paused or completed, and onResume uses that status to restart,
 * resume or redraw. Leaving by the back key or the un-fullscreen button stores position and state
 * on the layout, stops the player and finishes.
 */
package com.dalvivo.actibook.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvivo.actibook.activity.layout.PageEmbedVideoViewsLayout;
import com.dalvivo.actibook.activity.viewer.PageEmbedVideoView;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.Util;

public class FullScreenVideoViewActivity extends ActiBookBaseActivity {

    private String videoFilePath;
    /**
     * Size of the video view on the page; only their ratio is used, to scale the thumbnail to the
     * screen width.
     */
    private float mVideoViewW;
    private float mVideoViewH;
    private LinearLayout mFullscreen;
    /**
     * Set once the user leaves back to the page; onPause then records nothing, since the state was
     * already handed over.
     */
    private boolean mIsGoBackToPage;
    /**
     * True after onPause has recorded state; while set, onStart skips automatic playback and
     * leaves the restore to onResume, which clears it.
     */
    private boolean mIsActivityPause;
    /**
     * Whether the video was paused on the page; onStart consumes it once and resets it.
     */
    private boolean mIsPause;

    private PageEmbedVideoViewsLayout mEmbedVideoViewLayout;
    private PageEmbedVideoView mVideoView;
    private ImageButton mUnFullScreenButton;

    private int mDisplayW;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppInfo.getLayoutIdentifier("fullscreen_videoview"));
        mFullscreen = (LinearLayout) findViewById(AppInfo.getIdIdentifier("fullscreen"));
        Intent intent = getIntent();
        videoFilePath = intent.getStringExtra(AppConstants.EXTRA_VIDEO_FILE_PATH);
        int currentPosition = intent.getIntExtra(AppConstants.EXTRA_VIDEO_CURRENT_POSITION, 0);
        // The default is the field's own value, which is 0 on a new instance.
        mVideoViewW = intent.getFloatExtra(AppConstants.EXTRA_VIDEO_W, mVideoViewW);
        mVideoViewH = intent.getFloatExtra(AppConstants.EXTRA_VIDEO_H, mVideoViewH);
        mIsPause = intent.getBooleanExtra(AppConstants.EXTRA_VIDEO_IS_PAUSE, false);
        mEmbedVideoViewLayout = new PageEmbedVideoViewsLayout(this,null);
        mEmbedVideoViewLayout.setPageEmbedVideoViewDownloadListener(new PageEmbedVideoViewListener() {

            @Override
            public void onPlayError() {
                // On a playback error the layout is torn down and the activity closes without
                // handing any position or state back.
                mEmbedVideoViewLayout.setIsFullscreen(false);
                mEmbedVideoViewLayout.stopPlayer();
                mVideoView = null;
                mEmbedVideoViewLayout.removeAllViews();
                finish();
            }

            @Override
            public void onLoadingStart() {
                //Nothing to do.
            }

            @Override
            public void onLoadingComplete() {
                //Nothing to do.
            }
        });
        mEmbedVideoViewLayout.getPauseMarkView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mEmbedVideoViewLayout.displayUnFullscreenImage();
        mEmbedVideoViewLayout.setIsFullscreen(true);
        mVideoView = mEmbedVideoViewLayout.getVideoView();
        mVideoView.seekTo(currentPosition);
        mEmbedVideoViewLayout.setVideoPath(videoFilePath);
        mUnFullScreenButton = mEmbedVideoViewLayout.getUnFullScreenButton();
        mUnFullScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBackToPageVideoView();
            }
        });
        mEmbedVideoViewLayout.getPlayerLayout().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mEmbedVideoViewLayout.onSingleTapConfirmed();
            }
        });
        mFullscreen.addView(mEmbedVideoViewLayout);
    }

    @Override
    protected void onStart() {
        setFullScreenThumbnail();
        // After a real pause, onResume restores the recorded state, so onStart must not start
        // playback on its own.
        if (!mIsActivityPause) {
            mEmbedVideoViewLayout.displayControllerBar(AppConstants.SHORT_PLAYER_CONTROL_DELAY_TIME);
            if (mIsPause) {
                mIsPause = false;
                // Below SDK 11 a paused video is simply started; from 11 on,
                // Util.resumeMediaPlayer is called and the view is then paused, so it stays
                // stopped at the seek position.
                if(Util.getDeviceAndroidSDKVersion() < 11) {
                    mEmbedVideoViewLayout.startPlayer();
                }else {
                    if (mVideoView != null) {
                        Util.resumeMediaPlayer();
                        mVideoView.pause();
                    }
                }
            }else {
                mEmbedVideoViewLayout.startPlayer();
            }
        }
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            //goback to page video view
            goBackToPageVideoView();
            break;

        default:
            break;
        }
        // The back key also reaches super after goBackToPageVideoView has already called finish.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setFullScreenThumbnail();
        super.onConfigurationChanged(newConfig);
    }

    private void setFullScreenThumbnail() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mDisplayW = displayMetrics.widthPixels;
        // Height keeps the original aspect ratio: a 1080 px wide screen with a 640x360 video gives
        // 1080 / 640 * 360 = 607.5, cast to 607.
        mEmbedVideoViewLayout.setVideoThumbnail(mDisplayW, (int)(mDisplayW / mVideoViewW * mVideoViewH));
    }
    /**
     * Position and playing state must be read from mVideoView before stopPlayer and before the
     * field is nulled; the paused flag is true when the video was not playing.
     */
    private void goBackToPageVideoView() {
        mIsGoBackToPage = true;
        mEmbedVideoViewLayout.setIsFullscreen(true);
        mEmbedVideoViewLayout.setSeekPosition(mVideoView.getCurrentPosition());
        mEmbedVideoViewLayout.setIsBackFromFullScreen(true);
        mEmbedVideoViewLayout.setVideoViewStatus(mVideoView.isPlaying()?false:true);
        mEmbedVideoViewLayout.stopPlayer();
        mVideoView = null;
        mEmbedVideoViewLayout.removeAllViews();
        finish();
    }

    @Override
    protected void onPause() {
        // A completed video is stopped outright, and onResume then only redraws the thumbnail.
        if (mVideoView != null && !mIsGoBackToPage) {
            Util.pauseMediaPlayer();
            mIsActivityPause = true;
            PageEmbedVideoViewsLayout.VideoStatus status = mEmbedVideoViewLayout.getVideoStatus();
            if (status.getVideoPlayStatus() == AppConstants.PLAYER_COMPLETED) {
                mVideoView.stopPlayback();
            }else if (mVideoView.isPlaying()) {
                mEmbedVideoViewLayout.setIsFullscreen(true);
                // Recording PLAYER_PLAYING makes onResume start the player again.
                status.setVideoPlayStatus(AppConstants.PLAYER_PLAYING);
                mEmbedVideoViewLayout.setSeekPosition(mVideoView.getCurrentPosition());
                mEmbedVideoViewLayout.pausePlayer();
            }else {
                mEmbedVideoViewLayout.setIsFullscreen(true);
                status.setVideoPlayStatus(AppConstants.PLAYER_PAUSING);
                mEmbedVideoViewLayout.setSeekPosition(mVideoView.getCurrentPosition());
                mEmbedVideoViewLayout.setIsBackFromFullScreen(true);
                mEmbedVideoViewLayout.setVideoViewStatus(mVideoView.isPlaying()?false:true);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Acts only after an onPause that recorded state and only while the activity is not
        // leaving for the page.
        if (mVideoView != null && !mIsGoBackToPage && mIsActivityPause) {
            mIsActivityPause = false;
            PageEmbedVideoViewsLayout.VideoStatus status = mEmbedVideoViewLayout.getVideoStatus();
            switch (status.getVideoPlayStatus()) {
            case AppConstants.PLAYER_PLAYING:
                // was playing
                mEmbedVideoViewLayout.displayControllerBar(AppConstants.SHORT_PLAYER_CONTROL_DELAY_TIME);
                mEmbedVideoViewLayout.startPlayer();
                break;

            case AppConstants.PLAYER_PAUSING:
                // was paused
                mEmbedVideoViewLayout.displayControllerBar(AppConstants.SHORT_PLAYER_CONTROL_DELAY_TIME);
                Util.resumeMediaPlayer();
                break;

            case AppConstants.PLAYER_COMPLETED:
                // was loading
                setFullScreenThumbnail();
                Util.resumeMediaPlayer();
                break;
            default:
                break;
            }
        }
        super.onResume();
    }
}
