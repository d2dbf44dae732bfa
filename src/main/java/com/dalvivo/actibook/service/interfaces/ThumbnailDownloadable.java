/*
 * Callback contract for thumbnail loading; it hands back the bitmap along with the image view and
 * progress bar, so the receiver knows which cell to update.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Callback of ThumbnailPageBitmapDownloadTask, with the view and progress bar it was started for.
 */
public interface ThumbnailDownloadable {
    public void thumbnailDownloaded(ImageView imageView, Bitmap bitmap, ProgressBar progressBar);
}
