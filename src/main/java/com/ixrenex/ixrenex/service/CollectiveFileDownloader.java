/*
 * Runs a full offline download of one book and tracks it as one file count against a total worked
 * out in advance. init reads the cached filelist, page-link and pages XML to compute that total
 * and sets up the progress bar. startDownload then queues the page images, saves the book XML on
 * its own thread and starts the BGM task. The stages form a chain: each completion callback raises
 * the shared file count and a per-stage counter, and when a stage's counter reaches its expected
 * number the next stage's tasks are queued, ending with the system-file task. Progress and
 * completion go through posts to mHandler, and the download completes once the count equals the
 * total.
 */
package com.ixrenex.ixrenex.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixrenex.ixrenex.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.asynctask.BGMDownloadTask;
import com.dalvivo.actibook.service.asynctask.DetailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.HDPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.PageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.asynctask.TextPageDownloadTask;
import com.dalvivo.actibook.service.asynctask.ThumbnailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.service.interfaces.TextPageDownloadable;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Each interface is the callback for one kind of task, and the downloader passes itself to every
 * task it creates, so all results come back to the counters below.
 */
public class CollectiveFileDownloader implements PageBitmapDownloadable,
		DetailPageBitmapDownloadable, HDPageBitmapDownloadable, ThumbnailDownloadable, 
		SystemFileDownloadable, BGMDownloadable,
		TextPageDownloadable {
	private static final String TAG = "CollectiveFileDownloader";
	public static final int CHILD_INDEX_BOOK_IMAGE = 0;
	public static final int CHILD_INDEX_COVER_PROGRESS_BAR = 1;
	public static final int CHILD_INDEX_DELETE_BUTTON = 2;
	public static final int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR = 3;
	public static final int CHILD_INDEX_TXT_DOWNLOAD_STATE = 4;
	/**
	 * Part of the fixed portion of mTotalFileCount, added in setInitialProgress along with the BGM
	 * and system counts.
	 */
	private static final int XML_FILE_COUNT = 3;
	private static final int BGM_FILE_COUNT = 1;
	private static int mSdkVersion;
	private String mKey;
	/**
	 * Static and shared by every instance, and set only by setSdkVersion; until that is called it
	 * stays 0, which is the value handed to the manager.
	 */
	private static int mThreadSleepTime;
	private static final int SYSTEM_FILE_COUNT = 1;

	private HttpDownloadManager httpDownloadManager;

	private CollectiveFileDownloadable mCaller;
	
	private Context mContext;
	private Book mBook;
	private Book mHDBook;

	private int mPageCount;
	/**
	 * Set once in setInitialProgress; completion needs mDownloadedFileCount to equal it exactly.
	 */
	private int mTotalFileCount;
	private Boolean mIsDownloading = false;
	private Boolean mIsDownloadStopped = false;
	private Storage mStorage;
	private final BitmapFactory.Options mOpt = new BitmapFactory.Options();
	private int mPageDownloadedCount = 0;
	private int mDetailPageDownloadedCount = 0;
	private int mHDPageDownloadedCount = 0;
	private int mTextPageDownloadedCount = 0;
	private int thumbnailPageDownloadedCount = 0;
	private int mLinkSoundCount;
	private int mFileListLinkCount;
	private int mPageMusicCount;
	private int mMovieCount;
	private boolean mIsDrm;

	private String mBookId;
	private String mBookUrl;
	private int mBookCsid;
	private String mAuthorString;
	private boolean isReaded = true;
	private SystemFileDownloadTask mSystemTask;
	private ProgressBar mDownloadProgressBar;
	private int mDownloadedFileCount;
	/**
	 * Created with the object, so its posts run on the looper of the thread that constructed the
	 * downloader.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * The product of the two entries is the number of HD tiles per page, and entry 0 is also the
	 * row width used to name the tiles.
	 */
	private int[] mHDDivPerPageArray;
	/**
	 * Set from outside. The progress bar never shows less than this value, and the count is saved
	 * only once it goes above this value.
	 */
	private int mDownloadedFileCountBeforeStarting;

	public void init(CollectiveFileDownloadable caller, Context context, String bookUrl,
			int bookCsid, String authorString, Book book, Book hdBook, Storage storage,
			ProgressBar downloadProgressBar, String key, boolean isDrm) {
		mCaller = caller;
		mContext = context;
		mBook = book;
		mHDBook = hdBook;
		mStorage = storage;
		mKey = key;
		mIsDrm = isDrm;
		mDownloadProgressBar = downloadProgressBar;
		mIsDownloadStopped = false;
		mBookId = mBook.getId();
		mBookCsid = bookCsid;
		mBookUrl = bookUrl;
		mAuthorString = authorString;

		// Integer.parseInt throws NumberFormatException if the book's total is not a decimal
		// number, so init fails before the progress bar is touched.
		mPageCount = Integer.parseInt(mBook.getTotal());
		mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mHDBook);
		Log.d(TAG, "beforeStart=" + mDownloadedFileCountBeforeStarting);

		// Hidden first; setInitialProgress shows it again when isReaded is true, so setReaded has
		// to be called before init to take effect.
		mDownloadProgressBar.setVisibility(View.INVISIBLE);
		setInitialProgress();
	}

	/**
	 * The manager must exist before downloadPage queues tasks. The posted work runs on the calling
	 * thread's looper: page tasks are queued first, then the XML files are saved on a thread of
	 * their own, and the BGM task starts.
	 */
	public final void startDownload() {
		mIsDownloadStopped = false;
		mIsDownloading = true;
		// A start after a stop on this instance counts every stage from zero again and builds a
		// new system task, as the first start does. Offline, the count init restored is kept.
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount = 0;
		}
		// Per-stage counters restart from zero, since every stage rescans all pages and counts
		// cached files again.
		mPageDownloadedCount = mDetailPageDownloadedCount = mHDPageDownloadedCount = 0;
		mTextPageDownloadedCount = thumbnailPageDownloadedCount = 0;
		mSystemTask = null;
		httpDownloadManager = new HttpDownloadManager();
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				downloadPage();
				new Thread(new Runnable() {
					@Override
					public void run() {
						downloadXmlFiles();
					}
				}).start();
				downloadBgmFiles();
			}
		});
	}

	public static final void setSdkVersion(int ver) {
		mSdkVersion = ver;

		// SDK 4 or lower and the "tg03" device get 200 between tasks; all others get 20.
		if (mSdkVersion <= 4) {
			mThreadSleepTime = 200;
        } else if(Build.DEVICE.equals("tg03")) {
            mThreadSleepTime = 200;
        } else {
			mThreadSleepTime = 20;
		}
	}

	public final void stopDownload() {
		// Does nothing when no download is running, so the caller is notified at most once per
		// run.
		if (mIsDownloading) {
			mIsDownloadStopped = true;
			// The manager is destroyed but the field is not cleared; startDownload always builds a
			// fresh one.
			if (httpDownloadManager != null) {
				httpDownloadManager.deleteTasks();
				httpDownloadManager.destroy();
			}
			mIsDownloading = false;
			if (mSystemTask != null) {
				mSystemTask.setIsStop(true);
			}
			mCaller.onCollectiveDownloadStopped();
		}
	}

	public final Boolean isDownloading() {
		return mIsDownloading;
	}

	public void saveDownloadFileCount() {
		// A count at or below the starting count is never written, so a smaller value never
		// replaces what the run began with.
		if(mDownloadedFileCount > mDownloadedFileCountBeforeStarting){
		mCaller.saveDownloadFileCount(mBookId, mBookCsid, mDownloadedFileCount);
		Log.d(TAG, "saveFileC=" + mDownloadedFileCount);
		}
	}

	public final void resetDownloadProgressBar(ProgressBar progressBar) {
		mDownloadProgressBar = progressBar;
		mDownloadProgressBar.setMax(mTotalFileCount);
		// For example, with 50 files counted before starting and 12 now, the new bar shows 50
		// until the count passes it.
		if(mDownloadedFileCount < mDownloadedFileCountBeforeStarting){
			mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting);
		}else{
		mDownloadProgressBar.setProgress(mDownloadedFileCount);
		}
	}

	@Override
	public void bitmapDownloaded(final Bitmap bit, final int pageNo, final int viewType) {
		// After a stop, late results are discarded without counting, but the bitmap is still
		// recycled.
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
			return;
		}
		// Offline, neither the file count nor the stage counter moves, so this path does not start
		// the next stage. Cached pages reach here with a null bitmap and -1 arguments.
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mPageDownloadedCount++;
			// With 10 pages, the tenth callback queues the detail stage.
			if (mPageDownloadedCount >= mPageCount) {
				pageDownloadCompleted();
			}
			Log.d(TAG, "bitD=" + mDownloadedFileCount);
			updateProgress();
		}
		// The bitmap is only counted, never kept, so it is freed right away.
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
	}

	@Override
	public void detailBitmapDownloaded(Bitmap bit, int pageNo,int position,
			final int viewType) {
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mDetailPageDownloadedCount++;
			Log.d(TAG, "detD=" + mDownloadedFileCount);
			// Nine detail tiles per page, so 10 pages finish at the 90th callback.
			if (mDetailPageDownloadedCount >= mPageCount * 9) {
				detailPageDownloadCompleted();
			}
			updateProgress();
		}
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
	}

	@Override
	public void hdBitmapDownloaded(Bitmap result, int pageNo, int position,
			final int viewType) {
		if (mIsDownloadStopped) {
			if (result != null && !result.isRecycled()) {
				result.recycle();
			}
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mHDPageDownloadedCount++;
			Log.d(TAG, "detD=" + mDownloadedFileCount);
			// With 10 pages and a 2 by 2 HD grid, the stage finishes at the 40th callback.
			if (mHDPageDownloadedCount >= mPageCount * mHDDivPerPageArray[0] * mHDDivPerPageArray[1]) {
				hdPageDownloadCompleted();
			}
			updateProgress();
		}
		if (result != null && !result.isRecycled()) {
			result.recycle();
		}

	}

	@Override
	public void textPageDownloaded(int pageNo, StringBuffer buffertext) {
		if (mIsDownloadStopped) {
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mTextPageDownloadedCount++;
			// Reached only for search-tool books, the only case where downloadTextPage queues text
			// pages.
			if (mTextPageDownloadedCount >= mPageCount) {
				textPageDownloadCompleted();
			}
			updateProgress();
		}
	}

	@Override
	public void thumbnailDownloaded(final ImageView iView, final Bitmap bit, ProgressBar progressBar) {
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			thumbnailPageDownloadedCount++;
			if (thumbnailPageDownloadedCount >= mPageCount) {
				thumbnailDownloadCompleted();
			}
			Log.d(TAG, "thuD=" + mDownloadedFileCount);
			updateProgress();
		}
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
	}

	/*
	 * (NetworkUtil.isConnectedチェックは行わない)
	 * @see com.dalvivo.actibook.service.interfaces.SystemFileDownloadable#systemFileDownloaded(java.lang.Boolean)
	 */
	@Override
	public void systemFileDownloaded(final Boolean result) {
		// The system task reports from its worker thread; the count is raised on mHandler's
		// thread, where every other stage raises it, so no increment is lost.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIsDownloadStopped) {
					return;
				} else {
					// A false result adds nothing to the count.
					if (result) {
						mDownloadedFileCount++;
						Log.d(TAG, "sysD=" + mDownloadedFileCount);
						updateProgress();
					}
				}
			}
		});
	}

	@Override
	public void bgmDownloaded(Boolean result) {
		// The result flag is not read; each callback counts one file while the run is active and
		// the device is online.
		if (!mIsDownloadStopped &&  NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			Log.d(TAG, "bgmD=" + mDownloadedFileCount);
			updateProgress();
		}
	}

	private boolean isDownloadCompleted() {
		// A count that never lands on the total, whether it stays below or goes past it, never
		// triggers completion.
		return mDownloadedFileCount == mTotalFileCount;
	}

	private void updateProgress() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスバーの更新
				if(mDownloadedFileCount > mDownloadedFileCountBeforeStarting){
					Log.d("fileC", "progress=" + mDownloadedFileCount);
					Log.d("fileC", "total=" + mTotalFileCount);
					// The field is null after onDownloadCompleted's post, so later progress posts
					// skip the bar.
					if(mDownloadProgressBar != null)
					mDownloadProgressBar.setProgress(mDownloadedFileCount);
				}
				// ダウンロード完了時処理
				// Several queued posts can see the final count; only the first one completes.
				if (isDownloadCompleted() && mIsDownloading) {
					onDownloadCompleted();
				}
			}
		});
	}

	private void onDownloadCompleted() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスバーの更新
				mDownloadProgressBar.setVisibility(View.INVISIBLE);
				// Runs one post later than the state changes below, so the bar is hidden after the
				// caller has been told.
				mDownloadProgressBar.destroyDrawingCache();
				mDownloadProgressBar = null;
			}
		});

		// Cleared before the caller is notified so that queued updateProgress posts no longer meet
		// the completion check.
		mIsDownloading = false;
		if (httpDownloadManager != null) {
			httpDownloadManager.deleteTasks();
			httpDownloadManager.destroy();
			// Unlike stopDownload, the manager is also dropped, so nothing further can be queued
			// on it.
			httpDownloadManager = null;
		}
		System.gc();

		mCaller.onCollectiveDownloadCompleted();
	}

	private final void setInitialProgress() {
		if(isReaded)
		mDownloadProgressBar.setVisibility(View.VISIBLE);
		// One page image, nine detail tiles, the HD tiles and one thumbnail; with a 2 by 2 HD grid
		// that is 1+9+4+1 = 15 per page.
		int fileCountPerPage = (1 + 9 + mHDDivPerPageArray[0] * mHDDivPerPageArray[1]) + 1;
        // Search-tool books add one text page per page, so the example becomes 16.
        if(mBook.isSearchTool()) fileCountPerPage++;

		FileListXMLParser fileListParser = new FileListXMLParser();
		ArrayList<FileList> fileLists = fileListParser.parse(
				getFileListLinkFilePath(), mKey, mIsDrm);
		mFileListLinkCount = 0;
		for (int i = 0; i < fileLists.size(); i++) {
			// Entries whose file is null or empty are not counted.
			if (fileLists.get(i).getFile() != null && !"".equals(fileLists.get(i).getFile())) {
				mFileListLinkCount++;
			}
		}
		fileLists.clear();
		PageLinkXMLParser pagelinkParser = new PageLinkXMLParser();
		
		ArrayList<PageLink> links = pagelinkParser.parse(getPageLinkFilePath(), mKey, mIsDrm);
		mLinkSoundCount = 0;
		for (int i = 0; i < links.size(); i++) {
		    // Only links of kind 3, 6, 7 or 9 add to the count.
		    if(links.get(i).getKind() == 3
		    || links.get(i).getKind() == 6
		    || links.get(i).getKind() == 7
		    || links.get(i).getKind() == 9){
		        mLinkSoundCount++;
		    }
		}
		links.clear();
		PagesXMLParser pagesParser = new PagesXMLParser();
		ArrayList<Page> pages_music = pagesParser.parse(getPagesFilePath(), mKey, mIsDrm);
		mPageMusicCount = 0;
		for (int i = 0; i < pages_music.size(); i++) {
			if (pages_music.get(i).getMusic() != null
					&& !pages_music.get(i).getMusic().equals("")) {
				mPageMusicCount++;
			}
		}
		pages_music.clear();
		// The pages file is parsed a second time, this time for movies; any non-null movie counts,
		// even an empty one.
		PagesXMLParser pagesDataParser = new PagesXMLParser();
		ArrayList<Page> pages = pagesDataParser.parse(getPagesFilePath(), mKey, mIsDrm);
		mMovieCount = 0;
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getMovie() != null) {
				mMovieCount++;
			}
		}
		pages.clear();
		// Example: 10 pages at 16 per page with no links, file-list entries, music or movies gives
		// 1+1+3+160+1 = 166.
		mTotalFileCount = mLinkSoundCount + mFileListLinkCount + mPageMusicCount + mMovieCount
				+ BGM_FILE_COUNT + SYSTEM_FILE_COUNT + XML_FILE_COUNT + mPageCount * fileCountPerPage + 1;
		// The total is handed to the caller before any download starts.
		mCaller.saveDownloadFileTotalCount(mBookId, mBookCsid, mTotalFileCount);
		if (!NetworkUtil.isConnected(mContext)) {
			// Offline, the count is restored from the caller's saved value, and startDownload
			// keeps it instead of resetting to zero.
			mDownloadedFileCount = mCaller.getDownloadFileCount(mBookId, mBookCsid);
		}
		mDownloadProgressBar.setMax(mTotalFileCount);
		// The bar starts at the count from before this run, not at the restored count.
		mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting);
	}

	private void pageDownloadCompleted() {
		downloadDetailPage();
	}

	private void detailPageDownloadCompleted() {
		// With no HD tiles, the HD stage is skipped and the chain goes straight on to text pages
		// or thumbnails.
		if (mHDDivPerPageArray[0] * mHDDivPerPageArray[1] != 0) {
			downloadHDPage();
		} else {
			hdPageDownloadCompleted();
		}
	}

	private void hdPageDownloadCompleted() {
		Book book = mBook;
		// Search-tool books go through text pages before thumbnails; other books go directly to
		// thumbnails.
		if (book.isSearchTool()){
			downloadTextPage();
		}else{
			downloadThumbnail();
		}
	}

	private void textPageDownloadCompleted() {
		downloadThumbnail();
	}
	
	private void thumbnailDownloadCompleted() {
		downloadSystemFiles();
	}
	

	private void downloadSystemFiles() {
		// システムファイル
		if (mSystemTask == null) {
			boolean isDownloadMode = true;
					
			// getLinkFilePath(mBookId) gives the same path as getLinkFilePath().
			mSystemTask = new SystemFileDownloadTask(this,
					getLinkFilePath(mBookId),
					getPageLinkFilePath(), getPagesFilePath(), getFileListLinkFilePath(),
					mBookUrl, 
					mBookId, mBookCsid, mStorage,
					mAuthorString, mKey, isDownloadMode, mIsDrm);
			// A stopDownload on the previous task set the stop flag, so a fresh task is explicitly
			// marked as running.
			mSystemTask.setIsStop(false);
			mSystemTask.setContext(mContext);
			mSystemTask.execute();
		}
	}
	
	private void downloadBgmFiles() {
		// BGMファイル
		String bgm = mBook.getBookMusicFileName();
		// With no book music name, no task is created and no BGM file is counted.
		if (bgm != null) {
			Log.e("TEST", "collect:" + mBookUrl);
			BGMDownloadTask bgmTask = new BGMDownloadTask(this, bgm,
					mBookUrl, 
					mBookId, mStorage,
					mAuthorString, mKey, mIsDrm);
			bgmTask.execute();
		}
	}

	/**
	 * Runs on a background thread; the count and a stop are posted to mHandler's thread.
	 */
	private void downloadXmlFiles() {
		if (!mIsDownloadStopped) {
			// Posted on failure so that saving the count and stopping both happen on mHandler's
			// thread.
			final Runnable stop = new Runnable() {
				@Override
				public void run() {
					saveDownloadFileCount();
					stopDownload();
				}
			};
			try {
				FileCache.saveXMLFile(getBookFilePath(), mBookUrl + "ibook.xml"
						+ mAuthorString, mKey, mIsDrm);
				// The HD book XML is saved only when the book has a non-empty zoomsd folder.
				if(!mBook.getZoomsdFolder().equals("")){
					FileCache.saveXMLFile(getHDBookFilePath(), mBookUrl + "ipad/ibook.xml" + mAuthorString, mKey, mIsDrm);
				}
				FileCache.saveXMLFile(getLinkFilePath(), mBookUrl + "link.xml"
						+ mAuthorString, mKey, mIsDrm);
				FileCache.saveXMLFile(getContentFilePath(), mBookUrl + "icontent.xml"
						+ mAuthorString, mKey, mIsDrm);
				FileCache.saveXMLFile(getPagesFilePath(), mBookUrl + "pages.xml"
						+ mAuthorString, mKey, mIsDrm);
				FileCache.saveXMLFile(getFileListLinkFilePath(), mBookUrl
						+ "filelist.xml" + mAuthorString, mKey, mIsDrm);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mIsDownloadStopped && NetworkUtil.isConnected(mContext)) {
							// All the XML saves are counted as four files in one step.
							mDownloadedFileCount = mDownloadedFileCount + 4;
						}
						// Posted even when stopped or offline, so the bar and the completion check
						// are refreshed either way.
						updateProgress();
					}
				});
			} catch (UnknownHostException e) {
				// A failed save adds nothing to the count, so the total can no longer be reached:
				// the download is stopped and the caller told.
				e.printStackTrace();
				mHandler.post(stop);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(stop);
			}
		}
	}

	private void downloadTextPage() {
		Log.v("DownloadThread", "downloadTextPage started");
		// Stops queueing once a stop is seen; a text page already in the cache is counted at once
		// through textPageDownloaded.
		for (int pageNo = 1; pageNo <= mPageCount; pageNo++) {
			if (mIsDownloadStopped) {
				break;
			}
			String cache_path = mStorage.getCacheTextPath(pageNo);
			if (!FileCache.isExists(cache_path)) {
				TextPageDownloadTask task = new TextPageDownloadTask(this,
						cache_path, mBookId, mBookUrl, mAuthorString, mKey, pageNo, mIsDrm);
				httpDownloadManager.addTask(task);
			} else {
				textPageDownloaded(-1, null);
			}
		}
	}

	private void downloadThumbnail() {
		Log.v("DownloadThread", "downloadThumbnail started");
		for (int pageNo = 1; pageNo <= mPageCount; pageNo++) {
			if (mIsDownloadStopped) {
				break;
			}
			// The thumbnail folder comes from a string resource looked up by name through AppInfo.
			String url = mBookUrl + mContext.getString(AppInfo.getStringIdentifier("book_thumbnail_img")) + pageNo + ".jpg" + mAuthorString;
			String cache_thumbnail_path = mStorage.getCacheThumbnailPath(pageNo);
			if (!FileCache.isExists(cache_thumbnail_path)) {
				ThumbnailPageBitmapDownloadTask task = new ThumbnailPageBitmapDownloadTask(
						this, null, mOpt, cache_thumbnail_path, null, mKey, mIsDrm);
				task.setUri(url);
				httpDownloadManager.addTask(task);
			} else {
				// A cached thumbnail is counted directly, with null view, bitmap and bar.
				thumbnailDownloaded(null, null, null);
			}
		}
	}

	private void downloadPage() {
		Log.v("DownloadThread", "downloadPage started");
		// The sleep time is set before the first task is queued; the detail and HD stages set it
		// again on the same manager.
		httpDownloadManager.setThreadSleepTime(mThreadSleepTime);
		for (int pageNo = 1; pageNo <= mPageCount; pageNo++) {
			if (mIsDownloadStopped) {
				break;
            }
			String url = null;
			String cache_path = mStorage.getCachePagePath(pageNo);
			// Only missing pages are fetched; a page in the cache counts at once, so a resumed run
			// quickly catches up to where it stopped.
			if (!FileCache.isExists(cache_path)) {
				PageBitmapDownloadTask task = new PageBitmapDownloadTask(this,
						mOpt, cache_path, pageNo, 0, mKey, mIsDrm);
				// The page image URL is the book URL plus folder "1/", the page number and ".jpg",
				// followed by the author string.
				url = mBookUrl + "1/" + pageNo + ".jpg" + mAuthorString;
				
				task.setUri(url);
				httpDownloadManager.addTask(task);
			} else {
				bitmapDownloaded(null, -1, -1);
			}
	}
	}

	private void downloadDetailPage() {
		Log.v("DownloadThread", "downloadDetailPage started");
		httpDownloadManager.setThreadSleepTime(mThreadSleepTime);
		for (int pageNo = 1; pageNo <= mPageCount && !mIsDownloadStopped; pageNo++) {
			// ページごとに 3x3 分割画像
			for (int i = 0; i < 9; i++) {
				// Tiles are named by row and column of a 3 by 3 grid; for example i = 5 gives
				// "x2y3".
				String file_name = "x" + ((i / 3) + 1) + "y" + ((i % 3) + 1);
				String url = mBookUrl + "3/g_" + pageNo + "/" + file_name +".jpg" + mAuthorString;
				String cache_zoomsd_path = mStorage.getCacheZoomPagePath(pageNo, file_name + ".jpg");
				if (!FileCache.isExists(cache_zoomsd_path)) {
					DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mOpt,
							cache_zoomsd_path, pageNo, i,  0, mKey, mIsDrm);
					task.setUri(url);
					httpDownloadManager.addTask(task);
				} else {
					detailBitmapDownloaded(null, -1, -1, -1);
				}
			}
		}
	}

	private void downloadHDPage() {
		Log.v("DownloadThread", "downloadHDPage started");
		httpDownloadManager.setThreadSleepTime(mThreadSleepTime);

		int countPerPage = mHDDivPerPageArray[0] * mHDDivPerPageArray[1];
		if (countPerPage == 0) {
			hdBitmapDownloaded(null, -1, -1, -1);
		}
		for (int pageNo = 1; pageNo <= mPageCount && !mIsDownloadStopped; pageNo++) {
			for (int i = 0; i < countPerPage; i++) {
				// Row is i divided by entry 0 and column is i modulo entry 0, both counted from 1;
				// with a 2 by 2 grid, i = 3 gives "x2y2".
				String file_name = "x" + ((i / mHDDivPerPageArray[0]) + 1) + "y" + ((i % mHDDivPerPageArray[0]) + 1);
				String url = mBookUrl + "ipad/4/g_" + pageNo + "/" + file_name + ".jpg" + mAuthorString;
				String cache_zoomsd_path = mStorage.getCacheHDZoomPagePath(pageNo,file_name + ".jpg");
				
				if (!FileCache.isExists(cache_zoomsd_path)) {
					HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mOpt,
							cache_zoomsd_path, pageNo, i,  0, mKey, mIsDrm);
					task.setUri(url);
					httpDownloadManager.addTask(task);
				} else {
					hdBitmapDownloaded(null, -1, -1, -1);
				}
			}
		}
	}
	
	private final String getBookFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
	}

	private final String getHDBookFilePath(){
		return mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);
	}
	private final String getLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_LINK);
	}
	
	private final String getContentFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_CONTENT);
	}

	/**
	 * The bookId argument is not used; the result is the same as getLinkFilePath().
	 */
	private final String getLinkFilePath(String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_LINK);
	}

	private final String getPageLinkFilePath() {
		return mStorage
				.getCachePath(AppConstants.XML_NAME_PAGELINK);
	}

	private final String getPagesFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGES);
	}

	private final String getFileListLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);
	}

	public void setDownloadedFileCountBeforeStarting(
			int downloadedFileCountBeforeStarting) {
		this.mDownloadedFileCountBeforeStarting = downloadedFileCountBeforeStarting;
	}
	public int getDownloadedFileCountBeforeStarting() {
		return this.mDownloadedFileCountBeforeStarting;
	}

	public boolean isReaded() {
		return isReaded;
	}

	/**
	 * Read only in setInitialProgress, so it must be set before init to decide whether the bar is
	 * shown.
	 */
	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}
}
