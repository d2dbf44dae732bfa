package com.dalvivo.actibook.constants;

/**
 * ファイル名: ViewerConstants
 * <p>
 * 説明: Viewer配列的常数
 */
public class ViewerConstants {

    /**
     * static
     **/
    public static final int HIDE_BAR_DURATION_MILLIS = 275;
    /**
     * Scroll offsets start at 0, 0 until a page is shifted.
     */
    public static final int DEFAULT_SCROLL_X = 0;
    public static final int DEFAULT_SCROLL_Y = 0;
}
