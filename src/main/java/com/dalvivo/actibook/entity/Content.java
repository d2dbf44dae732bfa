/*
 * Holds one table-of-contents entry: title, destination page and nesting level, defaulting to ""
 * and 0.
 */
package com.dalvivo.actibook.entity;

/**
 * A table-of-contents entry of icontent.xml: &lt;Content Title DestPage Level&gt;.
 */
public class Content {

    private String title = "";

    private int destPage = 0;

    /**
     * level has a setter but no getter, so it can be stored but not read through this class.
     */
    private int level = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDestPage() {
        return destPage;
    }

    public void setDestPage(int destPage) {
        this.destPage = destPage;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
