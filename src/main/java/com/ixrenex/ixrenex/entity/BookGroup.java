/*
 * Holds one book group's id, name, sort number and selection flag.
 */
package com.ixrenex.ixrenex.entity;

public class BookGroup {

	private int mID;
	private String mBookGroupName;
	private boolean isSelectedGroup;
	private int mSortNo;
	public int getID() {
		return mID;
	}
	public void setID(int iD) {
		mID = iD;
	}
	public String getBookGroupName() {
		return mBookGroupName;
	}
	public void setBookGroupName(String bookGroupName) {
		mBookGroupName = bookGroupName;
	}
	public int getSortNo() {
		return mSortNo;
	}
	public void setSortNo(int sortNo) {
		mSortNo = sortNo;
	}
	public boolean isSelectedGroup() {
		return isSelectedGroup;
	}
	/**
	 * The flag is set from a comparison: (3, 3) gives true and (3, 5) gives false. No setter takes
	 * a boolean directly.
	 */
	public void setSelectedGroup(int groupId, int id) {
		this.isSelectedGroup = groupId == id;
	}
	
	
	
}
