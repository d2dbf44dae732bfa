/*
 * Callback contract that delivers one page's text, keyed by its page number.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Callback of TextPageDownloadTask: the texts of one page joined by newlines.
 */
public interface TextPageDownloadable {
    public void textPageDownloaded(int pageNo, StringBuffer text);
}
