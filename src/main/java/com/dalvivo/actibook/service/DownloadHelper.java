/*
 * Persists a book's download progress into its HistoryBook record as the viewer reports it:
 * downloaded file count, total file count and completion flag. Each callback looks up the record
 * by book id and csid through the HistoryBookModel singleton, changes one field and writes the
 * whole record back, so mHistoryBookModel and mHistoryBook only hold the last record touched.
 */
package com.dalvivo.actibook.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

/**
 * Help save data of download processing
 */
public class DownloadHelper implements BaseViewerActivity.DownloadProcessListener {

	private Context mContext;
	private HistoryBookModel mHistoryBookModel;
	private HistoryBook mHistoryBook;
	
	/**
	 * Leaves mContext null, so setContext must run before any callback, since each one passes
	 * mContext to HistoryBookModel.getInstance.
	 */
	public DownloadHelper() {
	}
	
	public DownloadHelper(Context context) {
		mContext=context;
	}

	@Override
	public void saveDownloadFileCount(String bookId, int bookCsid,int fileCount) {
		mHistoryBookModel=HistoryBookModel.getInstance(mContext);
		mHistoryBook=mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
		// The count is stored as its decimal string, for example 12 becomes "12", which
		// getDownloadFileCount parses back with Integer.parseInt.
		mHistoryBook.setDownloadedFileCount(String.valueOf(fileCount));
		try {
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		} catch (Exception e) {
			// A failed update is only printed; the caller is not told, and the stored record keeps
			// its previous values.
			e.printStackTrace();
		}
	}
	
	@Override
	public int getDownloadFileCount(String bookId, int bookCsid) {
		mHistoryBookModel=HistoryBookModel.getInstance(mContext);
		mHistoryBook=mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
		
		return Integer.parseInt(mHistoryBook.getDownloadedFileCount());
	}
	
	@Override
	public void saveDownloadFileTotalCount(String bookId, int bookCsid,int fileTotalCount) {
		mHistoryBookModel=HistoryBookModel.getInstance(mContext);
		mHistoryBook=mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
		mHistoryBook.setDownloadedTotalFileCount(fileTotalCount);
		try {
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDownloadCompleted(String bookId, int bookCsid) {
		mHistoryBookModel=HistoryBookModel.getInstance(mContext);
		mHistoryBook=mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
		mHistoryBook.setDownloadCompleted(true);
		
		try {
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setContext(Context context) {
		mContext=context;		
	}

}
