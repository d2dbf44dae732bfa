/*
 * Same shape as the detail callback, for HD tiles: the bitmap plus pageNo, position and viewType.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

/**
 * Callback of HDPageBitmapDownloadTask, one call per HD tile (position) of a page.
 */
public interface HDPageBitmapDownloadable {
    public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int position, int viewType);
}
