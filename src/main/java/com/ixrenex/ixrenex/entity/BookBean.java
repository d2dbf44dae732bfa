/*
 * Holds the data for one book entry: every field is private and reached only through its own
 * getter and setter, with no validation, copying or other logic between them. The defaults are
 * "Empty entry" for the title, null for the bitmap, id, URL, author and the remaining strings, 0
 * for the two ints and false for the DRM flag.
 */
package com.ixrenex.ixrenex.entity;

import android.graphics.Bitmap;

public class BookBean {

	/**
	 * The title starts as "Empty entry" rather than null, so getTitle returns that text until
	 * setTitle is called. Calling setTitle(null) still stores null.
	 */
	private String mTitle = "Empty entry";
	private Bitmap mBitmap = null;
    private String mId = null;
    private int mBookCsid;
    private String mBookUrl = null;
	private String mAuthorString = null;
	private int mSortNo;
	/**
	 * The four size fields are kept as unparsed strings, so callers must convert them before any
	 * arithmetic. A null or non-numeric value fails only at that point, for example with
	 * Integer.parseInt throwing NumberFormatException.
	 */
	private String mWidth;
	private String mHeight;
    private String mDivWidth;
    private String mDivHeight;
    private boolean mIsDrm;
	private String mHistoryDate;
    private String mName;
	
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}			
	/**
	 * This stores the reference as given, so the caller and this bean share one Bitmap object.
	 */
	public void setBitmap(Bitmap image) {
		this.mBitmap = image;
	}
	public Bitmap getBitmap() {
		return this.mBitmap;
	}	
	public void setId(String id) {
		this.mId = id;
	}
	public String getId() {
		return mId;
	}
    /**
     * The setter and getter names differ (setCsid and getBookCsid), but both reach mBookCsid.
     */
    public void setCsid(int bookCsid) {
        this.mBookCsid = bookCsid;
    }
    public int getBookCsid() {
        return mBookCsid;
    }	
	public void setBookUrl(String bookUrl) {
		this.mBookUrl = bookUrl;
	}
	public String getBookUrl() {
		return mBookUrl;
	}	
	public void setAuthorString(String authorString) {
		this.mAuthorString = authorString;
	}
	public String getAuthorString() {
		return mAuthorString;
	}
	public void setSortNo(int sortNo) {
		this.mSortNo = sortNo;
	}
	public int getSortNo(){
		return this.mSortNo;
	}
    public String getW() {
        return mWidth;
    }
	public void setW(String w) {
		this.mWidth = w;
	}
    public String getH() {
        return mHeight;
    }
    public void setH(String h) {
        this.mHeight = h;
    }
    public String getDivW() {
        return mDivWidth;
    }
    public void setDivW(String divW) {
        this.mDivWidth = divW;
    }
    public String getDivH() {
        return mDivHeight;
    }
    public void setDivH(String divH) {
        this.mDivHeight = divH;
    }
    public void setIsDrm(boolean isDrm) {
        this.mIsDrm = isDrm;
    }
    public boolean isDrm() {
        return mIsDrm;
    }
	public void setHistoryDate(String historyDate) {
		this.mHistoryDate = historyDate;
	}
	public String getHistoryDate(){
		return this.mHistoryDate;
	}
    public String getName() {
        return mName;
    }	
	public void setName(String name) {
		this.mName = name;
	}
}
