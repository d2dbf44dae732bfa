/*
 * Carries one run of text and its rectangle as a mutable bean, together with the page it belongs
 * to. Defaults are "" and 0, so a run whose pageNum was never set reads as page 0.
 */
package com.dalvivo.actibook.entity;

/**
 * A positioned run of text of text/N.xml. X, Y, W and H are in book units; pageNum is not in the
 * file and is set by whoever parsed it.
 */
public class Text {

    /**
     * Starts empty so getText returns a string unless a setter is given null.
     */
    private String text = "";

    private int pageNum = 0;

    private float x = 0;

    private float y = 0;

    private float w = 0;

    private float h = 0;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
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
}
