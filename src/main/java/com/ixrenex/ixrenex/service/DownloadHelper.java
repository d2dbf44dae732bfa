/*
 * Carries out the viewer's download callbacks by storing progress in the HistoryBook record found
 * by uuid and csId. Each callback gets the shared HistoryBookModel and loads the record again,
 * changes one field, and writes the record back. mHistoryBookModel and mHistoryBook hold only the
 * most recent fetch. A context must be given, through the constructor or setContext, before any
 * callback runs, because getInstance receives it.
 */
package com.ixrenex.ixrenex.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

public class DownloadHelper implements BaseViewerActivity.DownloadProcessListener {
    private Context mContext;
    private HistoryBookModel mHistoryBookModel;
    private HistoryBook mHistoryBook;

    /**
     * Leaves mContext null, so setContext must be called before any callback.
     */
    public DownloadHelper() {

    }
    public DownloadHelper(Context context) {
        mContext = context;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * ダウンロード完了数を保存する
     * @param uuid
     * @param csId
     * @param downloadNum
     */
    @Override
    public void saveDownloadFileCount(String uuid, int csId, int downloadNum) {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(uuid, csId);
        // The finished count is stored as text, while the total is stored as an int.
        // getDownloadFileCount parses the text back, so 5 is saved as "5" and read as 5.
        mHistoryBook.setDownloadedFileCount(String.valueOf(downloadNum));
        // Only the update is guarded. Failures in the lookup or the setter reach the caller.
        try {
            mHistoryBookModel.updateHistoryBook(mHistoryBook);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダウンロード合計数を保存する
     * @param uuid
     * @param csId
     * @param downloadTotalNum
     */
    @Override
    public void saveDownloadFileTotalCount(String uuid, int csId, int downloadTotalNum) {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(uuid, csId);
        mHistoryBook.setDownloadedTotalFileCount(downloadTotalNum);
        try {
            mHistoryBookModel.updateHistoryBook(mHistoryBook);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダウンロード完了を保存する
     * @param uuid
     * @param csId
     */
    @Override
    public void onDownloadCompleted(String uuid, int csId) {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(uuid, csId);
        // Marks the download as finished. The counts stay as they are.
        mHistoryBook.setDownloadCompleted(true);
        try {
            mHistoryBookModel.updateHistoryBook(mHistoryBook);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダウンロードファイル数を取得
     * @param uuid
     * @param csId
     * @return ダウンロードファイル数
     */
    @Override
    public int getDownloadFileCount(String uuid, int csId) {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(uuid, csId);
        // Returns the value last saved by saveDownloadFileCount, turned back from text into an
        // int.
        return Integer.parseInt(mHistoryBook.getDownloadedFileCount());
    }
}
