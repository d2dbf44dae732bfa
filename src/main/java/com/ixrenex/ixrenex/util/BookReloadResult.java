/*
 * Holds the result of BookUtil.reloadBook as three flags, all false by default. They tell the
 * caller whether the book's cache was cleared for new contents, cleared because a sample became
 * the full book, or whether its ibook.xml was fetched again.
 */
package com.ixrenex.ixrenex.util;

public class BookReloadResult {

	private boolean isContentsReloaded = false;
	
	private boolean isSampleBookReloaded = false;
	
	private boolean isIBookXMLReloaded = false;
	
	public boolean isContentsReloaded() {
		return isContentsReloaded;
	}
	
	public void setContentsReloaded(boolean isContentsReloaded) {
		this.isContentsReloaded = isContentsReloaded;
	}
	
	public boolean isSampleBookReloaded() {
		return isSampleBookReloaded;
	}
	
	public void setSampleBookReloaded(boolean isSampleBookReloaded) {
		this.isSampleBookReloaded = isSampleBookReloaded;
	}
	
	public boolean isIBookXMLReloaded() {
		return isIBookXMLReloaded;
	}
	
	public void setIBookXMLReloaded(boolean isIBookXMLReloaded) {
		this.isIBookXMLReloaded = isIBookXMLReloaded;
	}	
	
	
}
