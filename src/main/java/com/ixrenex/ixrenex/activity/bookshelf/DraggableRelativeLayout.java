/*
 * A book cell on the shelf that the user can drag by rewriting its AbsoluteLayout position, and
 * that runs a collective file download for one history book. startDownloadIfNotDownloaded stores
 * the book, storage and model, and startDownload hands them to the CollectiveFileDownloader. The
 * downloader reports back through the CollectiveFileDownloadable callbacks, which update and save
 * the history record and the downloading flag. Both position methods cast the layout params to
 * AbsoluteLayout.LayoutParams, so the parent must be an AbsoluteLayout or a ClassCastException
 * follows.
 */
package com.ixrenex.ixrenex.activity.bookshelf;

import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrenex.ixrenex.service.CollectiveFileDownloader;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;

public class DraggableRelativeLayout extends RelativeLayout implements CollectiveFileDownloadable {

    /**
     * Fixed child positions inside this layout; only the download progress bar index is read here.
     */
    public static int CHILD_INDEX_BOOK_IMAGE = 0;
    public static int CHILD_INDEX_COVER_PROGRESS_BAR = 1;
    public static int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR = 2;

    /**
     * Touch point from ACTION_DOWN, in the view's own coordinates, used as the drag origin.
     */
    private float firstX;
    private float firstY;
    private int mSortNo;
    private String mKey;
    private Book mBook;
    private Book mHDBook;
    private String mBookId;
    /**
     * Set true by startDownload and false by the completion or stop callback; getDownloadState
     * reports it.
     */
    private Boolean mIsDownLoading = false;
    private Storage mStorage;
    private ProgressBar mDownloadProgressBar; //ダウンロードプログレスバー
    private HistoryBook mHistoryBook; //ダウンロード処理にはヒストリーブックが必要
    private HistoryBookModel mHistoryBookModel;
    private BookShelfActivity mBookShelf;
    public CollectiveFileDownloader mCollectiveFileDownloader;

    public DraggableRelativeLayout(BookShelfActivity bookShelf, AttributeSet attrs) {
        super(bookShelf.getApplication(), attrs);
        mBookShelf = bookShelf;
        // The device id is kept as the key passed to the downloader's init.
        mKey = Util.getDeviceId(bookShelf.getApplicationContext());
        mCollectiveFileDownloader = new CollectiveFileDownloader();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // event.getX() is relative to this view, so after each move the view shifts under the
        // finger and the offset from firstX stays the step size: down at x=10, move at x=25 adds
        // 15 to lParams.x.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // タッチした場合はTouchEventで取得しているEventオブジェクトから座標を取得する
            firstX = event.getX();
            firstY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            AbsoluteLayout.LayoutParams lParams = ((AbsoluteLayout.LayoutParams) getLayoutParams());
            lParams.x = (int) (lParams.x + (event.getX() - firstX));
            lParams.y = (int) (lParams.y + (event.getY() - firstY));

            setLayoutParams(lParams);
        }
        return false;
    }
    /**
     * Stores what startDownload and the download callbacks need, and starts the download only
     * for an unfinished download-mode book. The child at
     * CHILD_INDEX_DOWNLOAD_PROGRESS_BAR must be a ProgressBar.
     */
    public final void startDownloadIfNotDownloaded( HistoryBook historyBook, Storage storage,  HistoryBookModel historyBookModel, Book book ,Book hdBook ,String downloadBookId) {
        mDownloadProgressBar = (ProgressBar)getChildAt(CHILD_INDEX_DOWNLOAD_PROGRESS_BAR);
        mDownloadProgressBar.setVisibility(INVISIBLE);

        mHistoryBookModel = historyBookModel;
        mHistoryBook = historyBook;
        mBook = book;
        mHDBook = hdBook;
        mBookId = mHistoryBook.getId();
        mStorage = storage;

        //既にダウンロード対象かの確認
        if (historyBook.isHavingDownloadMode() && !historyBook.getIsDownloadCompleted()) {

            // The saved count is stored as a string; Integer.parseInt throws NumberFormatException
            // when it is null or not a number, and then no download starts.
            mCollectiveFileDownloader.setDownloadedFileCountBeforeStarting(Integer.parseInt(mHistoryBook.getDownloadedFileCount()));
            mCollectiveFileDownloader.setReaded(mHistoryBook.isReaded());
            startDownload();

        }
    }
    /**
     * レイアウトのパラメーターから位置を設定
     * @param x
     * @param y
     */
    public void setPositionByLayoutParams(int x, int y) {

        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
        layoutParams.x = x;
        layoutParams.y = y;
        setLayoutParams(layoutParams);
    }
    /**
     * レイアウトのパラメーターから位置を設定
     * @param point
     */
    public void setPositionByLayoutParams(Point point) {

        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();

        // Unlike the int overload, this one does nothing when no layout params are set yet.
        if (layoutParams != null) {
            layoutParams.x = point.x;
            layoutParams.y = point.y;

            setLayoutParams(layoutParams);
        }

    }

    /**
     * 一時保存したsortNoを設定
     * @param sortNo
     */
    public void setSortNo(int sortNo) {
        mSortNo = sortNo;
    }

    /**
     * 保持しているsortNoを取得
     * @return mSortNo
     */
    public int getSortNo() {
        return mSortNo;
    }
    public boolean getDownloadState() {
        return mIsDownLoading;
    }

    @Override
    public void onCollectiveDownloadCompleted() {
        // Marks the book complete and saves it before telling the shelf, and any exception in
        // these steps is only logged.
        try {
            mHistoryBook.setDownloadCompleted(true);
            mHistoryBookModel.updateHistoryBook(mHistoryBook);
            mIsDownLoading = false;
            mBookShelf.bookDownloaded(true);
            // The shelf is notified once and the reference is then dropped.
            mBookShelf = null;
        } catch (Exception e) {
            DebugUtil.writeLog("DraggableRelativeRayout", "エラー発生");
        }
    }

    @Override
    public void onCollectiveDownloadStopped() {
        // A stop only clears the flag; the history record keeps whatever count was saved last.
        mIsDownLoading = false;
    }

    public void startDownload() {
        mIsDownLoading = true;
        // mBookShelf, mStorage, mDownloadProgressBar and mHistoryBook are set by
        // startDownloadIfNotDownloaded, which must run first.
        mCollectiveFileDownloader.init(this, mBookShelf, mHistoryBook.getBookUrl(), mHistoryBook.getCsid(), mHistoryBook.getAuthorString(), mBook, mHDBook, mStorage, mDownloadProgressBar, mKey, mHistoryBook.isDrm());
        mCollectiveFileDownloader.startDownload();
    }

    @Override
    public void saveDownloadFileCount(String bookId, int bookCsid, int count) {
        // The count is saved as a string, the form that startDownloadIfNotDownloaded parses back;
        // bookId and bookCsid are ignored because mHistoryBook is the record to update.
        try {
            mHistoryBook.setDownloadedFileCount(String.valueOf(count));
            mHistoryBookModel.updateHistoryBook(mHistoryBook);
        } catch (Exception e) {
            DebugUtil.writeLog("DraggableRelativeRayout", "エラー発生");
        }
    }

    @Override
    public void saveDownloadFileTotalCount(String bookId, int bookCsid, int count) {

        try {
            // The total is saved as an int, unlike the string count above.
            mHistoryBook.setDownloadedTotalFileCount(count);
            mHistoryBookModel.updateHistoryBook(mHistoryBook);
        } catch (Exception e) {
            DebugUtil.writeLog("DraggableRelativeRayout", "エラー発生");
        }
    }

    @Override
    public int getDownloadFileCount(String bookId, int bookCsid) {
        // Always returns 0, whatever book is asked for.
        return 0;
    }
}
