/*
 * Mutable record for one history_book_master row, filled and read field by field with no
 * validation or conversion. Several counts and sizes (total, w, h, divW, divH,
 * downloadedFileCount) are held as text and must be parsed by callers, while csid, sortNo,
 * bookGroupId and downloadedTotalFileCount are ints. Text fields start as "" and flags start
 * false, except havingDownloadMode and spread, which start true.
 */
package com.dalvivo.actibook.entity;

/**
 * A row of history_book_master: a book the user has registered, with the book data copied from
 * its ibook.xml and its state on the shelves, in the history list and in the download.
 */
public class HistoryBook {

    /** book id; with csid the key of a row */
    private String id = "";

    /** book_csid */
    private int csid = 0;

    private String password = "";

    private String bookUrl = "";

    private String userID = "";

    private String userGroupID = "";

    /** auth query appended to every content request */
    private String authorString = "";

    private String authVersion = "";

    /**
     * name and title are separate fields; nothing here derives one from the other.
     */
    private String name = "";

    private String title = "";

    /** page count as text */
    private String total = "";

    /**
     * Starts false and is independent of toLeft below, so the code filling the row must set both.
     */
    private boolean toright = false;

    /**
     * cover and havingCover are distinct flags; setting one leaves the other unchanged.
     */
    private boolean cover = false;

    /** page size as text, "" when the book has none */
    private String w = "";

    private String h = "";

    /**
     * Text like w and h, empty until set.
     */
    private String divW = "";

    private String divH = "";

    private String xmlkey = "";

    private String bookMusicFileName = "";

    /**
     * Kept as one string exactly as set.
     */
    private String zooms = "";

    /**
     * The three parse flags start false and change only through their setters.
     */
    private boolean parsingDiv = false;

    private boolean parsingStep = false;

    private boolean parsedError = false;

    private boolean bookXMLParsedLocalOnly = false;

    private boolean havingCover = false;

    private boolean toLeft = false;

    /** as in Book: download mode unless the book says nocache */
    private boolean havingDownloadMode = true;

    /**
     * Independent of havingDownloadMode; setting one does not change the other, so the code that
     * sets the nocache flag must keep both in line.
     */
    private boolean havingisNoCache = false;

    /** position on its shelf, 1..n; 0 puts a newly shelved book first */
    private int sortNo = 0;

    /**
     * Read with getIsDownloadCompleted and written with setDownloadCompleted; the accessor names
     * do not share a stem.
     */
    private boolean downloadCompleted = false;

    /** number of files downloaded, as text; callers parse it, so it is never null */
    private String downloadedFileCount = "0";

    /**
     * An int while the downloaded count is text. A progress ratio needs downloadedFileCount parsed
     * first, e.g. "12" of 40 gives 0.3.
     */
    private int downloadedTotalFileCount = 0;

    /** cached files are encrypted */
    private boolean drm = false;

    /** shelf (group) the book is on */
    private int bookGroupId = 0;

    /** last opened, Util.getCurrentTime() */
    private String history_date = "";

    /**
     * Starts false and changes only through setReaded.
     */
    private boolean readed = false;

    /**
     * Shelf and history membership are separate flags, so a book can be in both, either or
     * neither.
     */
    private boolean inBookShelf = false;

    private boolean inHistoryList = false;

    /** as in Book */
    private boolean spread = true;

    /**
     * No accessor checks for null, so a setter given null makes its getter return null despite the
     * "" default.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCsid() {
        return csid;
    }

    public void setCsid(int csid) {
        this.csid = csid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserGroupID() {
        return userGroupID;
    }

    public void setUserGroupID(String userGroupID) {
        this.userGroupID = userGroupID;
    }

    public String getAuthorString() {
        return authorString;
    }

    public void setAuthorString(String authorString) {
        this.authorString = authorString;
    }

    public String getAuthVersion() {
        return authVersion;
    }

    public void setAuthVersion(String authVersion) {
        this.authVersion = authVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public boolean isToright() {
        return toright;
    }

    public void setToright(boolean toright) {
        this.toright = toright;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getDivW() {
        return divW;
    }

    public void setDivW(String divW) {
        this.divW = divW;
    }

    public String getDivH() {
        return divH;
    }

    public void setDivH(String divH) {
        this.divH = divH;
    }

    public String getXmlkey() {
        return xmlkey;
    }

    public void setXmlkey(String xmlkey) {
        this.xmlkey = xmlkey;
    }

    public String getBookMusicFileName() {
        return bookMusicFileName;
    }

    public void setBookMusicFileName(String bookMusicFileName) {
        this.bookMusicFileName = bookMusicFileName;
    }

    public String getZooms() {
        return zooms;
    }

    public void setZooms(String zooms) {
        this.zooms = zooms;
    }

    public boolean isParsingDiv() {
        return parsingDiv;
    }

    public void setParsingDiv(boolean parsingDiv) {
        this.parsingDiv = parsingDiv;
    }

    public boolean isParsingStep() {
        return parsingStep;
    }

    public void setParsingStep(boolean parsingStep) {
        this.parsingStep = parsingStep;
    }

    public boolean isParsedError() {
        return parsedError;
    }

    public void setParsedError(boolean parsedError) {
        this.parsedError = parsedError;
    }

    public boolean isBookXMLParsedLocalOnly() {
        return bookXMLParsedLocalOnly;
    }

    public void setBookXMLParsedLocalOnly(boolean bookXMLParsedLocalOnly) {
        this.bookXMLParsedLocalOnly = bookXMLParsedLocalOnly;
    }

    public boolean isHavingCover() {
        return havingCover;
    }

    public void setHavingCover(boolean havingCover) {
        this.havingCover = havingCover;
    }

    public boolean isToLeft() {
        return toLeft;
    }

    public void setToLeft(boolean toLeft) {
        this.toLeft = toLeft;
    }

    public boolean isHavingDownloadMode() {
        return havingDownloadMode;
    }

    public void setHavingDownloadMode(boolean havingDownloadMode) {
        this.havingDownloadMode = havingDownloadMode;
    }

    public boolean isHavingisNoCache() {
        return havingisNoCache;
    }

    public void setHavingisNoCache(boolean havingisNoCache) {
        this.havingisNoCache = havingisNoCache;
    }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }

    /**
     * Paired with setDownloadCompleted, not with a setIsDownloadCompleted.
     */
    public boolean getIsDownloadCompleted() {
        return downloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.downloadCompleted = downloadCompleted;
    }

    public String getDownloadedFileCount() {
        return downloadedFileCount;
    }

    public void setDownloadedFileCount(String downloadedFileCount) {
        this.downloadedFileCount = downloadedFileCount;
    }

    public int getDownloadedTotalFileCount() {
        return downloadedTotalFileCount;
    }

    public void setDownloadedTotalFileCount(int downloadedTotalFileCount) {
        this.downloadedTotalFileCount = downloadedTotalFileCount;
    }

    public boolean isDrm() {
        return drm;
    }

    /**
     * Paired with isDrm; the setter carries the Is prefix and the getter carries it as is-.
     */
    public void setIsDrm(boolean drm) {
        this.drm = drm;
    }

    public int getBookGroupId() {
        return bookGroupId;
    }

    public void setBookGroupId(int bookGroupId) {
        this.bookGroupId = bookGroupId;
    }

    public String getHistory_date() {
        return history_date;
    }

    public void setHistory_date(String history_date) {
        this.history_date = history_date;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public boolean isInBookShelf() {
        return inBookShelf;
    }

    /**
     * Paired with isInBookShelf, in the same way as setIsInHistoryList with isInHistoryList.
     */
    public void setIsInBookShelf(boolean inBookShelf) {
        this.inBookShelf = inBookShelf;
    }

    public boolean isInHistoryList() {
        return inHistoryList;
    }

    public void setIsInHistoryList(boolean inHistoryList) {
        this.inHistoryList = inHistoryList;
    }

    public boolean isSpread() {
        return spread;
    }

    /**
     * Starts true, like the spread default in Viewer.
     */
    public void setSpread(boolean spread) {
        this.spread = spread;
    }
}
