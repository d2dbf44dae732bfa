/*
 * Measures to exactly the size its parent's measure specs allow, ignoring the video's own aspect
 * ratio.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of a page-embedded movie (layout embed_videos_layout, id videoview). It fills
 * exactly the size its parent gives it, which MovieAreasView sets to the movie's link rectangle on
 * the page (or the full width in full screen), instead of VideoView's own aspect-ratio sizing.
 */
public class PageEmbedVideoView extends VideoView {

    public PageEmbedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default of 0, this gives the spec size for EXACTLY and AT_MOST and 0 when the
        // size is UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
