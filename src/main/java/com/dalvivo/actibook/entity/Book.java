/*
 * Holds one book's settings as a mutable bean: each private field has a plain getter and setter,
 * and no setter checks its input. Every field starts non-null (an empty string, false, 0 or an
 * empty list), with isHavingDownloadMode and isSpread starting true. Sizes, counts and colors are
 * kept as raw strings; only getW and getH convert their text to numbers when read. The list
 * getters and setters hand over the list objects themselves, so changing a returned list changes
 * the Book.
 */
package com.dalvivo.actibook.entity;

import java.util.ArrayList;

/**
 * ファイル名: Book
 * <p>
 * 説明: 書籍実体類
 */
public class Book {

    /**
     * String fields start as "" rather than null, so an unset getter returns ""; a setter given
     * null stores null.
     */
    private String id = "";               // book id

    private String AuthVersion = "";       // version id

    private String name = "";               // book name

    private String title = "";                //book title

    /**
     * The page total is kept as text; an unset value is "", which a numeric parse rejects with
     * NumberFormatException.
     */
    private String total = "";            // total pages

    private String shareUrl = "";        //book shareUrl

    /**
     * Separate from isToLeft: each has its own setter and nothing keeps them opposite, so both may
     * be false (the default) or both true.
     */
    private boolean toright = false;          // from right to left

    /**
     * Independent of isHavingCover; getCover and getIsHavingCover each return only their own
     * field.
     */
    private boolean cover = false; // book cover

    private boolean isSharePagecode = false;

    /**
     * Stored as text but read back as a Float by getW, whereas divW and divH stay strings both
     * ways.
     */
    private String w = "";               // allpage width

    private String h = "";               // allpage height

    private String divW = "";            //page width

    private String divH = "";            //page height

    /**
     * Starts as an empty list; setStepx replaces the list object and getStepx returns that same
     * object, so edits through either reference show in the Book.
     */
    private ArrayList<String> stepx = new ArrayList<String>();   //step X

    private ArrayList<String> stepy = new ArrayList<String>();    //step Y

    private String xmlkey = "";        //xmlkey

    private String bookMusicFileName = "";     //music filename

    /**
     * The zoom fields keep what was set: zooms and maxPinchZoomLevel as strings, zoomLevels as
     * Floats, with no parsing or cross-checks here.
     */
    private String zooms = "";
    private String maxPinchZoomLevel = "";
    private ArrayList<Float> zoomLevels = new ArrayList<Float>();
    private String zoomsdFolder = "";
    private String zoomhdFolder = "";

    private boolean isParsingDiv = false;
    private boolean isParsingStep = false;
    private boolean isParsedError = false;
    private boolean isBookXMLParsedLocalOnly = false;
    private boolean isHavingCover = false;

    private boolean isToLeft = false;

    /**
     * Starts true while isHavingNoCache starts false; they are set independently, so both can end
     * up true.
     */
    private boolean isHavingDownloadMode = true; //支持离线下载
    private boolean isHavingNoCache = false; //不支持离线下载

    /**
     * Colors are stored as given; no format is checked.
     */
    private String pageLinkColor = "";
    private String pageLinkHighLight = "";
    private boolean isDownloadOnly = false;
    private boolean isSearchTool = false;
    private boolean isPenTool = false;
    private boolean isShareTool = false;
    private String pageSearchColor = "";
    private String pageSearchSelectedColor = "";

    private String GAID = "";

    private boolean isDrm = false;

    private int sortNo = 0;
    private boolean isShouldAnalytics = false;  // Actianalytics

    /**
     * spread
     **/
    private boolean isSpread = true;

    public boolean isDownloadOnly() {
        return isDownloadOnly;
    }

    public void setDownloadOnly(boolean isDownloadOnly) {
        this.isDownloadOnly = isDownloadOnly;
    }

    public boolean isSearchTool() {
        return isSearchTool;
    }

    public void setSearchTool(boolean isSearchTool) {
        this.isSearchTool = isSearchTool;
    }

    public boolean isPenTool() {
        return isPenTool;
    }

    public void setPenTool(boolean isPenTool) {
        this.isPenTool = isPenTool;
    }

    public void setShareUrl(String ShareUrl) {
        this.shareUrl = ShareUrl;
    }

    public boolean isShareTool() {
        return isShareTool;
    }

    public boolean isSharePagecode() {
        return isSharePagecode;
    }

    public void setShareTool(boolean isShareTool) {
        this.isShareTool = isShareTool;
    }

    public void setSharePagecode(boolean sharePageCode) {
        isSharePagecode = sharePageCode;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getPageSearchColor() {
        return pageSearchColor;
    }

    public void setPageSearchColor(String pageSearchColor) {
        this.pageSearchColor = pageSearchColor;
    }

    public String getPageSearchSelectedColor() {
        return pageSearchSelectedColor;
    }

    public void setPageSearchSelectedColor(String pageSearchSelectedColor) {
        this.pageSearchSelectedColor = pageSearchSelectedColor;
    }

    public String getGAID() {
        return GAID;
    }

    public void setGAID(String gAID) {
        GAID = gAID;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }

    public ArrayList<String> getStepx() {
        return stepx;
    }

    /**
     * Stores the given list itself, so passing null makes getStepx return null instead of an empty
     * list.
     */
    public void setStepx(ArrayList<String> stepX) {
        this.stepx = stepX;
    }

    public ArrayList<String> getStepy() {
        return stepy;
    }

    public void setStepy(ArrayList<String> stepY) {
        this.stepy = stepY;
    }

    public boolean getIsToLeft() {
        return isToLeft;
    }

    public void setIsToLeft(boolean isToLeft) {
        this.isToLeft = isToLeft;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthVersion() {
        return AuthVersion;
    }

    public void setAuthVersion(String AuthVersion) {
        this.AuthVersion = AuthVersion;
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

    public boolean getToRight() {
        return toright;
    }

    public void setToRight(boolean toright) {
        this.toright = toright;
    }

    public boolean getCover() {
        return cover;
    }

    public void setCover(boolean hasCover) {
        this.cover = hasCover;
    }

    public Float getW() {

        // "" maps to null, and any other text goes to Float.parseFloat: "768" gives 768.0f, "abc"
        // throws NumberFormatException, and a null stored by setW throws NullPointerException
        // because "".equals(null) is false. A caller unboxing the result into a float gets
        // NullPointerException when w is "".
        return "".equals(w) ? null : Float.parseFloat(w);
    }

    public void setW(String w) {
        this.w = w;
    }

    public Float getH() {
        // Same conversion as getW: "" gives null, other text is parsed and may throw.
        return "".equals(h) ? null : Float.parseFloat(h);
    }

    public void setH(String h) {
        this.h = h;
    }

    /**
     * Unlike getW, returns the stored text unparsed.
     */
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

    public String getZooms() {
        return zooms;
    }

    public void setZooms(String zooms) {
        this.zooms = zooms;
    }

    public String getMaxPinchZoomLevel() {
        return maxPinchZoomLevel;
    }

    public void setMaxPinchZoomLevel(String maxPinchZoomLevel) {
        this.maxPinchZoomLevel = maxPinchZoomLevel;
    }

    /**
     * Returns the live list, so adding to it changes this Book's zoom levels.
     */
    public ArrayList<Float> getZoomLevels() {
        return zoomLevels;
    }

    public void setZoomLevels(ArrayList<Float> zoomLevels) {
        this.zoomLevels = zoomLevels;
    }

    public String getZoomsdFolder() {
        return zoomsdFolder;
    }

    public void setZoomsdFolder(String zoomsdFolder) {
        this.zoomsdFolder = zoomsdFolder;
    }

    public String getZoomhdFolder() {
        return zoomhdFolder;
    }

    public void setZoomhdFolder(String zoomhdFolder) {
        this.zoomhdFolder = zoomhdFolder;
    }

    public boolean getIsParsingDiv() {
        return isParsingDiv;
    }

    public void setIsParsingDiv(boolean isParsingDiv) {
        this.isParsingDiv = isParsingDiv;
    }

    public boolean getIsParsingStep() {
        return isParsingStep;
    }

    public void setIsParsingStep(boolean isParsingStep) {
        this.isParsingStep = isParsingStep;
    }

    public boolean getIsParsedError() {
        return isParsedError;
    }

    public void setIsParsedError(boolean isError) {
        this.isParsedError = isError;
    }

    public boolean getIsBookXMLParsedLocalOnly() {
        return isBookXMLParsedLocalOnly;
    }

    public void setIsBookXMLParsedLocalOnly(boolean isBookXMLParsedLocalOnly) {
        this.isBookXMLParsedLocalOnly = isBookXMLParsedLocalOnly;
    }

    public boolean getIsHavingCover() {
        return isHavingCover;
    }

    public void setIsHavingCover(boolean isHavingCover) {
        this.isHavingCover = isHavingCover;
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

    public boolean getIsHavingDownloadMode() {
        return isHavingDownloadMode;
    }

    public void setIsHavingDownloadMode(boolean isHavingDownloadMode) {
        this.isHavingDownloadMode = isHavingDownloadMode;
    }

    public boolean getIsHavingNoCache() {
        return isHavingNoCache;
    }

    /**
     * Setter for the field read by getIsHavingNoCache; its name lacks the Is the getter has.
     */
    public void setHavingNoCache(boolean havingNoCache) {
        this.isHavingNoCache = havingNoCache;
    }

    public String getPageLinkColor() {
        return pageLinkColor;
    }

    public void setPageLinkColor(String pageLinkColor) {
        this.pageLinkColor = pageLinkColor;
    }

    public String getPageLinkHighLight() {
        return pageLinkHighLight;
    }

    public void setPageLinkHighLight(String pageLinkHighLight) {
        this.pageLinkHighLight = pageLinkHighLight;
    }

    public boolean isShouldAnalytics() {
        return isShouldAnalytics;
    }

    /**
     * Setter for the field read by isShouldAnalytics(); the two names differ.
     */
    public void setShouldActianalytics(boolean isShouldAnalytics) {
        this.isShouldAnalytics = isShouldAnalytics;
    }

    public boolean getIsSpread() {
        return isSpread;
    }

    /**
     * isSpread starts true, so getIsSpread returns true for any Book that never calls this.
     */
    public void setSpread(boolean spread) {
        isSpread = spread;
    }

}
