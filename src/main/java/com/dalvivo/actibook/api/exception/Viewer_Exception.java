/*
 * Checked exception that Viewer.start() throws when the viewer activity cannot be launched; it
 * carries the platform's cause.
 */
package com.dalvivo.actibook.api.exception;

/**
 * Viewerの起動に失敗した場合の例外
 */
public class Viewer_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public Viewer_Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
