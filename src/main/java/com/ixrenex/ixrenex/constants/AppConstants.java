/*
 * Gathers the app's shared constants in one class with no methods. They cover file names and path
 * patterns, preference and intent-extra keys, result codes, and integer codes for view types,
 * regions, touch modes, menus, link kinds and page directions. Everything is static, so code reads
 * the values through the class name without creating an instance. Most fields are final
 * compile-time constants, which javac copies into each class that uses them, so a changed value
 * takes effect only once those classes are rebuilt. The four non-final fields are instead read at
 * run time.
 */
package com.ixrenex.ixrenex.constants;

public class AppConstants {

    public static final float DOUBLE_TAP_DELAY_TIME = 0.5f;
    public static final float LINK_CLICK_DELAY_TIME = 1.0f;
    public static final float DELAY_HD_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5f;
    public static final float DELAY_DETAIL_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5f;
    public static final String SP_FONT_SIZE = "font_size";
    public static final String JPEG_NAME_COVER = "cover.jpg";
    public static final String XML_NAME_BOOK = "ibook.xml";
    public static final String XML_NAME_HDBOOK = "ibook_hd.xml";
    public static final String XML_NAME_LINK = "link.xml";
    public static final String XML_NAME_FILELIST = "filelist.xml";
    public static final String XML_NAME_PAGELINK = "pagelink.xml";
    public static final String XML_NAME_CONTENT = "icontent.xml";
    public static final String XML_NAME_PAGES = "pages.xml";
    /**
     * This is a String.format pattern rather than a plain file name: String.format(XML_NAME_TEXT,
     * "12") yields "text/12.xml", a path one folder below the others.
     */
    public static final String XML_NAME_TEXT = "text/%s.xml";
    public static final String CHINA_FILE_DIR = "cn.actibook.net";
    public static final String TAIWAN_FILE_DIR = "tw.actibook.net";
    public static final String SINGAPORE_FILE_DIR = "en.actibook.net";
    /**
     * Unlike most fields here, this one is not final, so any code may reassign it at run time and
     * every later reader sees the new value. The same holds for the next two fields and for
     * FRIP_LENGTH_FOR_TURN_PAGE_DURING_ZOOMING.
     */
    public static String MANUFACTURE_SAMSUNG = "samsung";
    public static int BUILD_HONEYCOMB = 11;
    public static int HONEYCOMB_SYSTEMBAR_HEIGHT = 48;
    /**
     * This holds the same string as EXTRA_IS_SPREAD, but they are separate fields, so editing one
     * value leaves the other unchanged.
     */
    public static final String SP_IS_SPREAD = "is_spread";
    public static final String SP_IS_SD_CARD = "is_sd_card";
    /**
     * Each view type is a distinct power of two, so several can share one int through bitwise OR
     * and be tested with AND. For example, VIEW_TYPE_CURRENT | VIEW_TYPE_BITMAPDOWNLOADED is 33,
     * and 33 & VIEW_TYPE_NEXT is 0. A new type needs the next free bit, 64.
     */
    public static final int VIEW_TYPE_CURRENT = 1;
    public static final int VIEW_TYPE_PREVIOUS = 2;
    public static final int VIEW_TYPE_NEXT = 4;
    public static final int VIEW_TYPE_SPREAD_LEFT = 8;
    public static final int VIEW_TYPE_SPREAD_RIGHT = 16;
    public static final int VIEW_TYPE_BITMAPDOWNLOADED = 32;

    /**
     * These are four distinct region codes, 1 to 4, declared as plain int constants despite their
     * capitalised names.
     */
    public static final int Japan = 1;
    public static final int Taiwan = 2;
    public static final int Singapore = 3;
    public static final int China = 4;

    /**
     * It has the same numeric value as Japan, 1.
     */
    public static final int DEFAULT_CSID = 1;

    public static final String SD_CARD = "sd_card";

    public static final String EXTRA_BOOK_H = "book_h";
    public static final String EXTRA_BOOK_W = "book_w";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_BOOK_CSID = "book_csid";
    public static final String EXTRA_BOOK_URL = "book_url";
    public static final String EXTRA_AUTHOR_STRING = "author_string";
    public static final String EXTRA_IS_FROM_PAGE = "is_from_page";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_IS_CONFIG_VIEW = "is_config_view";
    public static final String EXTRA_BOOK_DIV_W = "book_div_w";
    public static final String EXTRA_BOOK_DIV_H = "book_div_h";
    public static final String EXTRA_IS_DRM = "is_drm";
    public static final String EXTRA_PAGES = "pages";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_CHOICE_TEXT_HIGHLIGHT = "choice_highlight";
    public static final String EXTRA_PAGE_NAME = "page_name";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_PAGE_NUMBER = "page_num";
    public static final String EXTRA_IS_PAGE_LINK = "isPageLink";
    public static final String EXTRA_IS_DISPLAY_MENU = "is_display_menu";
    public static final String EXTRA_IS_CONTENTS_BOOK = "is_contents_book";
    public static final String EXTRA_BOOK_PASS = "book_pass";
    public static final String EXTRA_BOOK_PATH = "book_path";
    public static final String EXTRA_HDBOOK_W = "hdbook_w";
    public static final String EXTRA_HDBOOK_H = "hdbook_h";
    public static final String EXTRA_HDBOOK_DIV_W = "hdbook_div_w";
    public static final String EXTRA_HDBOOK_DIV_H = "hdbook_div_h";
    public static final String EXTRA_IS_HAS_HDBITMAP = "is_has_hdbitmap";
    public static final String EXTRA_PAGE_NO = "page_no";

    /**
     * These touch modes are plain states, not bit flags: DRAG | ZOOM equals PINCH_ZOOM (1 | 2 =
     * 3), so they must be compared with == rather than tested bit by bit.
     */
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    public static final int PINCH_ZOOM = 3;
    public static final float MENU_BAR_HEIGHT = 0.0f;
    public static final float MENU_BAR_HEIGHT_PAINT_MODE = 60.0f;
    public static final int MENU_STEP = 4;
    /**
     * The menu ids are declared out of order but cover 1 to 6 with no repeats.
     */
    public static final int MENU_SHIORI = 3;
    public static final int MENU_INDEX = 2;
    public static final int MENU_THUMBNAIL = 1;
    public static final int MENU_LINK = 5;
    public static final int MENU_HELP = 6;
    /**
     * The int result codes run from 1001 to 1023 with no repeats and no constant holding 1004. A
     * new code must avoid every existing value, including RESULT_BOOK_SAMPLERELOAD_DIALOG, which
     * is declared further down.
     */
    public static final int RESULT_TRANSITION_TO_INDEX = 1001;
    public static final int RESULT_TRANSITION_TO_THUMBNAIL = 1002;
    public static final int RESULT_TRANSITION_TO_TEXTVIEWER = 1003;
    public static final int RESULT_RETURN_FROM_PEN = 1005;
    public static final int RESULT_RETURN_FROM_TEXTSEARCH = 1008;
    public static final int RESULT_RETURN_FROM_VIDEO_PLAYER = 1006;
    public static final int RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED = 1007;

    public static final int RESULT_BOOK_ADD_DIALOG = 1009;
    public static final int RESULT_BOOK_ADDED_DIALOG = 1010;
    public static final int RESULT_RETURN_LINK_SOUND = 1011;
    public static final int RESULT_FINISH_PARENT_ACTIVITY = 1012;
    public static final int RESULT_OFFLINE = 1013;
    public static final int RESULT_RETURN_FROM_REGIST = 1014;
    public static final int RESULT_BOOK_RELOAD_DIALOG = 1015;
    public static final int RESULT_RETURN_FROM_LINK_VIDEO_NOT_FINISH = 1016;
    public static final int RESULT_RETURN_FROM_LINK_VIDEO_FINISH = 1017;
    public static final int RESULT_RETURN_FROM_LINK_MULTI_NOT_FINISH = 1018;
    public static final int RESULT_RETURN_FROM_LINK_MULTI_FINISH = 1019;
    public static final int RESULT_BOOK_CHANGE_GROUP = 1020;
    public static final int RESULT_BACK_FROM_BOOKGROUPLIST = 1021;
    public static final int RESULT_RETURN_FROM_DIALOG_KEYBACK = 1022;

    public static final int VIEWER_VIDEO_DIALOG_OMISSION_COUNT = 5;

    // tablet no-statusbar supported model list
    public static final String TAB_NOSTATUSBAR_MODEL_LIST = "MZ604,FAR75A,FAR70A,";

    public static final String EXTRA_IS_SPREAD = "is_spread";

    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_IS_SHOW_ALL = "is_show_all";
    public static final String EXTRA_IS_SHOW_ALERT = "is_show_alert";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_CALLED_CLASS = "called_class";
    public static final String EXTRA_MULTI_PAGE_NO = "multi_page_no";
    public static final String EXTRA_DOWNLOAD_PROCESS_LISTENER_CLASS = "download_process_listener";
    public static final String EXTRA_IS_TXT_FILE = "is_txt_file";
    public static final String EXTRA_IS_NOCACHE = "is_nocache";
    public static final String EXTRA_VIDEO_PAGE_NO = "video_page_no";
    public static final String EXTRA_VIDEO_FILE_PATH = "video_file_path";
    public static final String EXTRA_PRE_PAGE_NO = "pre_page_no";
    public static final String EXTRA_MULTI_FILE_PATH = "multi_file_path";
    public static final String EXTRA_SEARCH_WORD = "search_word";
    public static final String EXTRA_PAGELINK_FILE_PATH = "pageLink_file_path";
    public static final String EXTRA_COURSE = "course";
    public static final String EXTRA_IS_TO_RIGHT = "is_to_right";
    public static final String EXTRA_IS_INDEX_EXISTS = "isIndexExists";
    public static final String EXTRA_KINDS = "kinds";
    public static final String EXTRA_INDEX_LABELS = "indexLabels";
    public static final String EXTRA_INDEX_PAGES = "indexPages";
    public static final String EXTRA_IS_TEXT_EXISTS = "isTextExists";
    public static final String EXTRA_SEARCH_KEYWORD = "search_keyword";
    public static final String EXTRA_IS_DOWNLOAD_MODE = "is_download_mode";

    /**
     * COURSE_NONE is -1, so it cannot collide with the two directions, 0 for right and 1 for left.
     */
    public static final int COURSE_NONE = -1;
    public static final int COURSE_RIGHT = 0;
    public static final int COURSE_LEFT = 1;

    /**
     * The ten link kinds are numbered 0 to 9 with no gaps, so a kind can index a ten-element array
     * or be range-checked as 0 <= kind <= 9.
     */
    public static final int LINK_BOOK = 0;
    public static final int LINK_INBROWSER = 1;
    public static final int LINK_BROWSER = 2;
    public static final int LINK_SOUND = 3;
    public static final int LINK_MAIL = 4;
    public static final int LINK_TEL = 5;
    public static final int LINK_VIDEO = 6;
    public static final int LINK_MULTI = 7;
    public static final int LINK_LOCAL_HTML5 = 8;
    public static final int LINK_PAGE_EMBEDVIDEO = 9;

    /**
     * Despite its RESULT_ prefix, this holds a string key, not one of the int result codes above.
     */
    public static final String RESULT_STATUS_CODE = "result_status_code";
    public static final String EXTRA_USERGROUP_ID = "groupID";
    public static final String EXTRA_USER_ID = "userID";
    public static final String EXTRA_GA_ID = "ga_id";
    public static final int ZOOM_DEFAULT = 0;
    public static final String EXTRA_DOWNLOAD_BOOK_ID = "download_book_id";

    public static final String URL_DIRECT_BOOK_ID_PREFIX = "startiasoft.com000";
    public static final int MAX_BOOKS_NUMBER = 60;
    public static final String SP_IS_RICH = "is_rich";

    // for the delay time during turning page
    public static final float TURN_PAGE_DELAY_TIME = 1.0f;
    // for the frip length of turning page
    public static int FRIP_LENGTH_FOR_TURN_PAGE_DURING_ZOOMING = 100;
    /**
     * This is the only duration here named in milliseconds, where 3000 means three seconds. The
     * float delay fields above carry no unit in their names.
     */
    public static final int ARRAY_FADE_ANIMATION_MILLIS = 3000;
    public static final String EXTRA_IS_DOWNLOAD_COMPLETED = "is_download_completed";
    public static final String EXTRA_SAMPLE_BOOK_RELOAD = "sample_book_reload";
    /**
     * This continues the result-code series after 1022, so the next new code should start at 1024.
     */
    public static final int RESULT_BOOK_SAMPLERELOAD_DIALOG = 1023;
    public static final String EXTRA_FORCE_SEARCH = "force_search";
    public static final String EXTRA_CONTENTS_RELOAD = "contents_reload";

    /**
     * When splitting a list into pages, 20 entries at 9 per page give (20 + 8) / 9 = 3 pages,
     * holding 9, 9 and 2.
     */
    public static final int DETAIL_PAGE_COUNT_PER_PAGE = 9;

}
