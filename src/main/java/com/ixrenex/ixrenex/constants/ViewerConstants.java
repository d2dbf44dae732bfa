/*
 * Holds a bar-hide duration in milliseconds and zero default scroll offsets.
 */
package com.ixrenex.ixrenex.constants;

public class ViewerConstants {
    public static final int HIDE_BAR_DURATION_MILLIS = 275;
    public static final int DEFAULT_SCROLL_X = 0;
    public static final int DEFAULT_SCROLL_Y = 0;
}
