/*
 * Carries out the viewer's display-setting callbacks by writing into the HistoryBook record for
 * uuid and csId through the shared HistoryBookModel.
 */
package com.ixrenex.ixrenex.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

public class ViewConfigHelper implements BaseViewerActivity.ViewConfigListener {
    private Context mContext;
    private HistoryBookModel mHistoryBookModel;
    private HistoryBook mHistoryBook;

    public ViewConfigHelper(Context context) {
        mContext = context;
    }


    @Override
    public void setViewSpreadConfig(String uuid, int csId, boolean doubleMode) {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(uuid, csId);
        // The spread setting takes the value of doubleMode.
        mHistoryBook.setSpread(doubleMode);
        // There is no try block here, so exceptions from the update go to the caller, unlike in
        // DownloadHelper.
        mHistoryBookModel.updateHistoryBook(mHistoryBook);
    }

    @Override
    public void setViewRichConfig(String uuid, int csId, boolean flag) {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(uuid, csId);
        mHistoryBookModel.updateHistoryBook(mHistoryBook);
    }
}
