/*
 * Callback contract that reports whether a page's video download succeeded.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Callback of VideoDownloadTask, with the page the video belongs to.
 */
public interface VideoDownloadable {
    public void videoDownloaded(Boolean result, int pageNo);
}
