/*
 * Holds the app's shared fixed values as static fields on one class. These cover view type bit
 * flags, menu, link, player and region codes, Intent extra and SharedPreferences key strings, XML
 * file names, delays and activity result codes. Nothing here runs: other classes read the fields
 * directly, so each value only means something where reading code matches it. Changing a key
 * string or code number here changes it for every sender and receiver at once, but data already
 * stored under an old key is no longer found.
 */
package com.dalvivo.actibook.constants;

/**
 * ファイル名: AppConstants
 * <p>
 * 説明: 存放全部和框架运行相关的参数
 */
public class AppConstants {

    /**
     * static
     **/
    // for manufacture
    public static String MANUFACTURE_SAMSUNG = "samsung";
    /**
     * This field, the string above, FRIP_LENGTH_FOR_TURN_PAGE_DURING_ZOOMING and
     * HONEYCOMB_SYSTEMBAR_HEIGHT are static but not final, so any code may reassign them and every
     * reader then sees the new value.
     */
    public static int BUILD_HONEYCOMB = 11;
    // for set scroll offset when turing page under zooming mode
    public static int FRIP_LENGTH_FOR_TURN_PAGE_DURING_ZOOMING = 100;

    /**
     * View
     **/
    /*
     * view type bit flags
     */
    public static final int VIEW_TYPE_CURRENT = 1 << 0;
    /**
     * Each view type flag is a distinct single bit (1, 2, 4, 8, 16, 32), so several can be packed
     * into one int with | and tested with &. For example, VIEW_TYPE_CURRENT |
     * VIEW_TYPE_SPREAD_LEFT is 1 + 8 = 9; (9 & VIEW_TYPE_SPREAD_LEFT) is non-zero while (9 &
     * VIEW_TYPE_NEXT) is 0. A new flag needs the next free bit, 1 << 6, to avoid overlapping.
     */
    public static final int VIEW_TYPE_PREVIOUS = 1 << 1;
    public static final int VIEW_TYPE_NEXT = 1 << 2;
    public static final int VIEW_TYPE_SPREAD_LEFT = 1 << 3;
    public static final int VIEW_TYPE_SPREAD_RIGHT = 1 << 4;
    public static final int VIEW_TYPE_BITMAPDOWNLOADED = 1 << 5;
    /**
     * Not a single bit like the flags above: 9 equals VIEW_TYPE_CURRENT | VIEW_TYPE_SPREAD_LEFT,
     * so OR-ing it into a flag value would read as those two flags.
     */
    public static final int DETAIL_PAGE_COUNT_PER_PAGE = 9;

    /**
     * For multi select book
     **/
    public static final int MAX_BOOKS_NUMBER = 60;
    /**
     * COURSE_NONE is -1 so it lies outside the 0 and 1 taken by the other two course values and
     * can't be mistaken for either.
     */
    public static final int COURSE_NONE = -1;
    public static final int COURSE_RIGHT = 0;
    public static final int COURSE_LEFT = 1;

    // HONEYCOMB
    public static int HONEYCOMB_SYSTEMBAR_HEIGHT = 48;
    //菜单栏的高度
    public static final float MENU_BAR_HEIGHT = 0.0f;
    public static final float MENU_BAR_HEIGHT_PAINT_MODE = 60.0f;
    /**
     * インテントパラメータ
     */
    public static final String EXTRA_CALLED_CLASS = "called_class";
    /**
     * A value put into an Intent is only found under the exact same string, so sender and receiver
     * should both use these constants. EXTRA_IS_SPREAD has the same text as SP_IS_SPREAD below;
     * Intent extras and SharedPreferences are separate stores, so they don't collide.
     */
    public static final String EXTRA_PAGE_NO = "page_no";
    /**
     * A separate key from EXTRA_PAGE_NO ("page_num" versus "page_no"): a value put under one is
     * not read back under the other.
     */
    public static final String EXTRA_PAGE_NUMBER = "page_num";
    public static final String EXTRA_VIDEO_PAGE_NO = "video_page_no";
    public static final String EXTRA_MULTI_PAGE_NO = "multi_page_no";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_PAGE_NAME = "page_name";
    public static final String EXTRA_IS_TO_RIGHT = "is_to_right";
    public static final String EXTRA_IS_SPREAD = "is_spread";
    public static final String EXTRA_IS_CONTENTS_BOOK = "is_contents_book";
    public static final String EXTRA_PRE_PAGE_NO = "pre_page_no";
    public static final String EXTRA_AUTHOR_STRING = "author_string";
    /**
     * A few keys, such as this pair, EXTRA_USER_ID and EXTRA_USERGROUP_ID, use camelCase text
     * while most use snake_case; only the exact string matters.
     */
    public static final String EXTRA_INDEX_LABELS = "indexLabels";
    public static final String EXTRA_INDEX_PAGES = "indexPages";
    public static final String EXTRA_BOOK_W = "book_w";
    public static final String EXTRA_BOOK_H = "book_h";
    public static final String EXTRA_BOOK_DIV_W = "book_div_w";
    public static final String EXTRA_BOOK_DIV_H = "book_div_h";
    public static final String EXTRA_HDBOOK_W = "hdbook_w";
    public static final String EXTRA_HDBOOK_H = "hdbook_h";
    public static final String EXTRA_HDBOOK_DIV_W = "hdbook_div_w";
    public static final String EXTRA_HDBOOK_DIV_H = "hdbook_div_h";
    public static final String EXTRA_SEARCH_WORD = "search_word";
    public static final String EXTRA_SEARCH_KEYWORD = "search_keyword";
    public static final String EXTRA_BOOK_CSID = "book_csid";
    public static final String EXTRA_COURSE = "course";
    public static final String EXTRA_IS_DRM = "is_drm";
    public static final String EXTRA_IS_PAGE_LINK = "isPageLink";
    public static final String EXTRA_IS_INDEX_EXISTS = "isIndexExists";
    public static final String EXTRA_SAMPLE_BOOK_RELOAD = "sample_book_reload";
    public static final String EXTRA_USER_ID = "userID";
    public static final String EXTRA_KINDS = "kinds";
    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_PAGES = "pages";
    public static final String EXTRA_USERGROUP_ID = "groupID";
    public static final String EXTRA_IS_DISPLAY_MENU = "is_display_menu";
    public static final String EXTRA_BOOK_PATH = "book_path";
    public static final String EXTRA_BOOK_PASS = "book_pass";
    public static final String EXTRA_BOOK_URL = "book_url";
    public static final String EXTRA_IS_DOWNLOAD_COMPLETED = "is_download_completed";
    public static final String EXTRA_IS_DOWNLOAD_MODE = "is_download_mode";
    public static final String EXTRA_DOWNLOAD_PROCESS_LISTENER_CLASS = "download_process_listener";
    public static final String EXTRA_IS_TXT_FILE = "is_txt_file";
    public static final String EXTRA_IS_NOCACHE = "is_nocache";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_IS_CONFIG_VIEW = "is_config_view";
    public static final String EXTRA_FORCE_SEARCH = "force_search";
    public static final String EXTRA_IS_FROM_PAGE = "is_from_page";
    public static final String EXTRA_IS_HAS_HDBITMAP = "is_has_hdbitmap";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_IS_SHOW_ALERT = "is_show_alert";
    public static final String EXTRA_IS_SHOW_ALL = "is_show_all";
    public static final String EXTRA_CHOICE_TEXT_HIGHLIGHT = "choice_highlight";
    public static final String EXTRA_CONTENTS_RELOAD = "contents_reload";
    public static final String EXTRA_VIDEO_FILE_PATH = "video_file_path";
    public static final String EXTRA_VIDEO_CURRENT_POSITION = "video_current_position";
    public static final String EXTRA_VIDEO_IS_PAUSE = "video_is_pause";
    public static final String EXTRA_VIDEO_W = "video_w";
    public static final String EXTRA_VIDEO_H = "video_h";
    public static final String EXTRA_MULTI_FILE_PATH = "multi_file_path";
    public static final String EXTRA_PAGELINK_FILE_PATH = "pageLink_file_path";
    public static final String EXTRA_DOWNLOAD_BOOK_ID = "download_book_id";
    public static final String EXTRA_GA_ID = "ga_id";

    // device models without a status bar
    public static final String TAB_NOSTATUSBAR_MODEL_LIST = "MZ604,FAR75A,FAR70A,";

    /**
     * Menu
     **/
    public static final int MENU_THUMBNAIL = 1;
    public static final int MENU_INDEX = 2;
    public static final int MENU_SHIORI = 3;
    public static final int MENU_STEP = 4;
    public static final int MENU_LINK = 5;
    public static final int MENU_HELP = 6;

    /**
     * Link
     **/
    public final static int LINK_BOOK = 0;
    public final static int LINK_INBROWSER = 1;
    public final static int LINK_BROWSER = 2;
    public final static int LINK_SOUND = 3;
    public final static int LINK_MAIL = 4;
    public final static int LINK_TEL = 5;
    public final static int LINK_VIDEO = 6;
    public final static int LINK_MULTI = 7;
    public final static int LINK_LOCAL_HTML5 = 8;
    public final static int LINK_PAGE_EMBEDVIDEO = 9;

    /**
     * Download Mode
     **/
    public final static String XML_NAME_BOOK = "ibook.xml";
    public final static String XML_NAME_HDBOOK = "ibook_hd.xml";
    public final static String XML_NAME_CONTENT = "icontent.xml";
    public final static String XML_NAME_LINK = "link.xml";
    /**
     * A format pattern rather than a fixed name: its one %s is filled in, e.g.
     * String.format(XML_NAME_TEXT, "12") gives "text/12.xml".
     */
    public final static String XML_NAME_TEXT = "text/%s.xml";
    public final static String XML_NAME_PAGES = "pages.xml";
    public final static String XML_NAME_PAGELINK = "pagelink.xml";
    public static final String XML_NAME_FILELIST = "filelist.xml";
    public final static String JPEG_NAME_COVER = "cover.jpg";


    /**
     * View Offset
     **/
    public static final int ARRAY_FADE_ANIMATION_MILLIS = 3000;
    /**
     * The int delays here are in milliseconds (2000 is two seconds by its own comment), while
     * float delays such as LINK_CLICK_DELAY_TIME are marked in seconds. Mixing the two without
     * converting is off by a factor of 1000.
     */
    public static final int SHORT_PLAYER_CONTROL_DELAY_TIME = 2000; //2 seconds
    public static final int LONG_PLAYER_CONTROL_DELAY_TIME = 4000; //4 seconds
    public static final float LINK_CLICK_DELAY_TIME = 1f; //1 second
    public static final float TURN_PAGE_DELAY_TIME = 1f;
    /**
     * ZOOM_DEFAULT and NONE below are both 0, so a stored 0 can't tell them apart and Java won't
     * accept both as case labels in one switch.
     */
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    public static final int PINCH_ZOOM = 3;
    public static final int ZOOM_DEFAULT = 0;

    // touch view control
    public static final int NONE = 0;
    public static final float DOUBLE_TAP_DELAY_TIME = 0.5f;

    // Video Play
    public static final int PLAYER_PLAYING = 1024;
    /**
     * The four player states run 1024 to 1027, just above the highest result code in this class
     * (1023), so the two groups share no value.
     */
    public static final int PLAYER_PAUSING = 1025;
    public static final int PLAYER_COMPLETED = 1026;
    public static final int PLAYER_STOP = 1027;

    /********************************************************
     * download mode book info
     */
    public final static int Japan = 1;
    public final static int Taiwan = 2;
    public final static int Singapore = 3;
    public final static int China = 4;
    /**
     * DEFAULT_CSID equals Japan (1), so a comparison against either constant can't tell a
     * defaulted csid from an explicit Japan one.
     */
    public final static int DEFAULT_CSID = 1;
    public final static int VIEWER_VIDEO_DIALOG_OMISSION_COUNT = 5;

    public final static float DELAY_HD_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5f;
    public final static float DELAY_DETAIL_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5f;

    // 有标准模式的書籍版本需要指定其下载后在|SDCARD|下的目录|
    public static final String CHINA_FILE_DIR = "cn.actibook.net";
    public static final String TAIWAN_FILE_DIR = "tw.actibook.net";
    public static final String SINGAPORE_FILE_DIR = "en.actibook.net";

    public static final String SD_CARD = "sd_card";
    // 跳转书本详情的DIRECT URL
    public final static String URL_DIRECT_BOOK_ID_PREFIX = "startiasoft.com000";
    // activity / dialog result codes
    public static final int RESULT_RETURN_FROM_REGIST = 1014;
    /**
     * All result codes in this class are distinct and fill 1001 to 1023 except 1004. A handler
     * tells them apart only by number, so a new code must avoid all of these.
     */
    public static final int RESULT_BOOK_ADDED_DIALOG = 1010;
    public static final int RESULT_BOOK_ADD_DIALOG = 1009;
    public final static int RESULT_BOOK_RELOAD_DIALOG = 1015;
    public final static int RESULT_BOOK_SAMPLERELOAD_DIALOG = 1023;

    // result to Reader from TextSearch
    public static final int RESULT_RETURN_FROM_TEXTSEARCH = 1008;
    // result VideoPlayer error occurred
    public static final int RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED = 1007;
    // result to Reader from VideoPlayer
    public static final int RESULT_RETURN_FROM_VIDEO_PLAYER = 1006;
    // result to Reader from PenViewer
    public static final int RESULT_RETURN_FROM_PEN = 1005;
    public static final int RESULT_TRANSITION_TO_INDEX = 1001;
    public static final int RESULT_TRANSITION_TO_THUMBNAIL = 1002;
    public static final int RESULT_TRANSITION_TO_TEXTVIEWER = 1003;
    public final static int RESULT_RETURN_FROM_LINK_VIDEO_NOT_FINISH = 1016;
    public final static int RESULT_RETURN_FROM_LINK_VIDEO_FINISH = 1017;
    public final static int RESULT_RETURN_FROM_LINK_MULTI_NOT_FINISH = 1018;
    public final static int RESULT_RETURN_FROM_LINK_MULTI_FINISH = 1019;

    public final static int RESULT_BOOK_CHANGE_GROUP = 1020;
    public final static int RESULT_BACK_FROM_BOOKGROUPLIST = 1021;
    public final static int RESULT_RETURN_FROM_DIALOG_KEYBACK = 1022;
    public final static int RESULT_FINISH_PARENT_ACTIVITY = 1012;
    // offline to comfirm
    public final static int RESULT_OFFLINE = 1013;
    //Sound 返回
    public static final int RESULT_RETURN_LINK_SOUND = 1011;
    /**
     * Despite the RESULT_ prefix this is a String key, not one of the int result codes.
     */
    public final static String RESULT_STATUS_CODE = "result_status_code";

    // SharedPreferences keys
    public static final String SP_FONT_SIZE = "font_size";
    /**
     * Values saved under these keys persist between runs, so renaming a string here loses whatever
     * was stored under the old name.
     */
    public static final String SP_IS_SPREAD = "is_spread";
    public static final String SP_IS_LANGUAGE_SELECT = "is_language_select";
    public static final String SP_IS_TAIWAN_SELECT = "is_taiwan_select";
    public static final String SP_IS_JAPAN_SELECT = "is_japan_select";
    public static final String SP_IS_CHINA_SELECT = "is_china_select";
    public static final String SP_IS_OTHER_SELECT = "is_other_select";
    public static final String SP_IS_RICH = "is_rich";
    public static final String SP_IS_SD_CARD = "is_sd_card";
}
