/*
 * The calls come in order: setDownloadManager when the task is queued, then executeAction when its
 * turn comes, so getDownloadManager returns the manager from queueing on.
 */
package com.dalvivo.actibook.service.interfaces;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;

/**
 * A download task queued by HttpDownloadManager. The manager sets itself on the task when it is
 * added and calls executeAction when the task's turn comes.
 */
public interface HttpDownloader {
    public void setDownloadManager(HttpDownloadManager downloadManager);
    public HttpDownloadManager getDownloadManager();
    public void executeAction();
}
