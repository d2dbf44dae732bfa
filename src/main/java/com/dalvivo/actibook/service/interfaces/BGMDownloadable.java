/*
 * result is a boxed Boolean, so it may also arrive as null.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Callback of BGMDownloadTask. Called on the UI thread with the task's result.
 */
public interface BGMDownloadable {
    public void bgmDownloaded(Boolean result);
}
