/*
 * Callback for reporting whether a book was downloaded, passed as a boxed Boolean.
 */
package com.ixrenex.ixrenex.service.interfaces;

public interface BookDownloadable {

	void bookDownloaded(Boolean isDownloaded);
	
}
