/*
 * Each bitmap arrives with pageNo, position and viewType, so one receiver can place tiles from
 * many pages.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

/**
 * Callback of DetailPageBitmapDownloadTask, one call per detail tile (position) of a page.
 */
public interface DetailPageBitmapDownloadable {
    public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int position, int viewType);
}
