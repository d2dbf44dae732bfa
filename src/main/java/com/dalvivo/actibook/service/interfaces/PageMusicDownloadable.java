/*
 * Callback contract that reports whether a page's music download succeeded, tagged with its page
 * number.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Callback of PageMusicDownloadTask, with the page the music belongs to.
 */
public interface PageMusicDownloadable {
    public void pageMusicDownloaded(Boolean result, int pageNo);
}
