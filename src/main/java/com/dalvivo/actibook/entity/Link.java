/*
 * Holds one link as a mutable bean with no logic of its own. Every field starts at a fixed default
 * (empty text, 0, or -1 for id) and changes only through its setter, so a Link that no setter has
 * touched reads back those defaults.
 */
package com.dalvivo.actibook.entity;

/**
 * A link of link.xml (&lt;Link Page Title URL Kind&gt;) or a row of the link table.
 */
public class Link {

    /**
     * Row id in the link table. -1 (LinkListActivity.XML_DEFINED_LINK) for a link that was not
     * loaded from the table.
     */
    private int id = -1;

    /**
     * Starts as "" rather than null, like the other text fields, so the getters return a string
     * unless a setter is given null.
     */
    private String bookId = "";

    private int page = 0;

    /**
     * Kept apart from page; both are plain ints with 0 as the unset value, so a real 0 cannot be
     * told from an unset one.
     */
    private int goToLinkPageNo = 0;

    private String title = "";

    private String url = "";

    private String comment = "";

    private int kind = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getGoToLinkPageNo() {
        return goToLinkPageNo;
    }

    public void setGoToLinkPageNo(int goToLinkPageNo) {
        this.goToLinkPageNo = goToLinkPageNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
