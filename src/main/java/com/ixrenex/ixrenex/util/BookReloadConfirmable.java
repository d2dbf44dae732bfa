/*
 * Callback that BookUtil.showReloadConfirmDialog calls when the user presses OK.
 */
package com.ixrenex.ixrenex.util;

public interface BookReloadConfirmable {
	
	void BookReloadConfirmed();
}
