/*
 * Writes the viewer's spread-page setting into the book's HistoryBook record, which is fetched
 * through the HistoryBookModel singleton by book id and csid; the rich setting is accepted but not
 * stored.
 */
package com.dalvivo.actibook.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

public class ViewConfigHelper implements BaseViewerActivity.ViewConfigListener{

	private Context mContext;
	private HistoryBookModel mHistoryBookModel;
	private HistoryBook mHistoryBook;
	
	public ViewConfigHelper(Context context) {
		mContext=context;
	}

	@Override
	public void setViewSpreadConfig(String bookId, int bookCsid, boolean isSpread) {
		mHistoryBookModel=HistoryBookModel.getInstance(mContext);
		mHistoryBook=mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
		mHistoryBook.setSpread(isSpread); 
		// There is no catch here, so any exception from the update reaches the caller.
		mHistoryBookModel.updateHistoryBook(mHistoryBook);
	}

	@Override
	public void setViewRichConfig(String bookId, int bookCsid, boolean isRich) {
	}

}
