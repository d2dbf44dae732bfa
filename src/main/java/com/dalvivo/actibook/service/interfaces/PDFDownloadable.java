/*
 * Callback contract through which a finished PDF download reports success or failure.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Callback of PDFDownloadTask. Called on the UI thread with the task's result.
 */
public interface PDFDownloadable {
    public void pdfDownloaded(Boolean result);
}
