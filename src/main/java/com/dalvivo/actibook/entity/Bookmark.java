/*
 * Plain holder for one bookmark row: the book's URL, id and csid, the page number and its name.
 * Fields default to "" or 0, so unset fields never read as null.
 */
package com.dalvivo.actibook.entity;

/**
 * A row of bookmark_master.
 */
public class Bookmark {

    private int id = 0;

    private String bookUrl = "";

    private String bookId = "";

    private int bookCsid = 0;

    /**
     * Stored exactly as set; nothing here converts between 0- and 1-based page numbers.
     */
    private int pageNum = 0;

    private String pageName = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getBookCsid() {
        return bookCsid;
    }

    public void setBookCsid(int bookCsid) {
        this.bookCsid = bookCsid;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
}
