/*
 * Callback contract that receives a loaded page bitmap together with the page number and view type
 * it was requested for.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

/**
 * Callback of PageBitmapDownloadTask. The bitmap is null when the page could not be loaded.
 */
public interface PageBitmapDownloadable {
    public void bitmapDownloaded(Bitmap bitmap, int pageNo, int viewType);
}
