/*
 * Carries one clickable area of a page as a mutable bean: its page number, title, url and kind, a
 * rectangle given as x, y, w and h, and the auto flag. All fields start at 0, "" or false, so an
 * area parsed without coordinates is an empty rectangle at 0,0.
 */
package com.dalvivo.actibook.entity;

/**
 * A link area of pagelink.xml: &lt;Link Page Title URL Kind X Y W H Auto&gt;. X, Y, W and H are in
 * book units.
 */
public class PageLink {

    private int page = 0;

    private String title = "";

    private String url = "";

    private int kind = 0;

    /**
     * Float keeps fractional book-unit positions from the file instead of rounding them; 0 until
     * set.
     */
    private float x = 0;

    private float y = 0;

    private float w = 0;

    private float h = 0;

    /**
     * Auto="YES": an embedded video starts by itself.
     */
    private boolean auto = false;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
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

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }

    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
