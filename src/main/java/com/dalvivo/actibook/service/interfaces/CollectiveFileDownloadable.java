/*
 * Keeps the downloader free of storage: counts are keyed by the pair of book id and csid, the same
 * pair that identifies a history_book_master row.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Listener of CollectiveFileDownloader: end of the whole-book download, and the per-book
 * file counts it saves and reads back.
 */
public interface CollectiveFileDownloadable {
    public void onCollectiveDownloadCompleted();
    public void onCollectiveDownloadStopped();
    public void saveDownloadFileCount(String bookId, int bookCsid, int count);
    public void saveDownloadFileTotalCount(String bookId, int bookCsid, int totalCount);
    public int getDownloadFileCount(String bookId, int bookCsid);
}
