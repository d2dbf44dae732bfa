/*
 * Holds one filelist entry as two nullable strings; both start null, so a folder entry leaves file
 * null.
 */
package com.dalvivo.actibook.entity;

/**
 * An entry of filelist.xml. A &lt;foldername&gt; entry has only the folder name; a &lt;file&gt;
 * entry has the file and the folder it is in.
 */
public class FileList {

    private String foldername = null;

    private String file = null;

    public String getFoldername() {
        return foldername;
    }

    public void setFoldername(String foldername) {
        this.foldername = foldername;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
