/*
 * Downloads a whole book to the local cache and tracks progress as one file count against a
 * precomputed total. init sizes the job from the cached XML files, and startDownload then runs
 * three things side by side: a chain of page-image stages, an XML fetch on its own thread, and a
 * BGM fetch. The page stages run in order: page images, 3x3 detail tiles, HD tiles, text pages for
 * search-tool books, thumbnails, then the system-file task. Each stage starts the next when its
 * own counter reaches its threshold. Progress updates and completion run through mHandler, and the
 * caller is told when the count reaches the total or the download stops.
 */
package com.dalvivo.actibook.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.constants.AppConstants;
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
 * Each download callback below counts one finished file, or one file already cached on disk, and
 * only while the download is not stopped.
 */
public class CollectiveFileDownloader implements PageBitmapDownloadable,
		DetailPageBitmapDownloadable, HDPageBitmapDownloadable,
		ThumbnailDownloadable, SystemFileDownloadable, BGMDownloadable,
		TextPageDownloadable {

	private final static String TAG = "CollectiveFileDownloader";

	/**
	 * True from startDownload until stopDownload or onDownloadCompleted; completion only fires
	 * while it is true, so it fires once per run.
	 */
	private Boolean mIsDownloading = false;
	/**
	 * Once set, callbacks drop their results and every page loop breaks at its next iteration.
	 */
	private Boolean mIsDownloadStopped = false;
	private Context mContext;
	private ProgressBar mDownloadProgressBar;
	/**
	 * Files counted in this run; completion needs it to equal mTotalFileCount exactly.
	 */
	private int mDownloadedFileCount;
	private int mTotalFileCount;
	private Storage mStorage;
	/**
	 * One options object shared by every bitmap task this class creates.
	 */
	private final BitmapFactory.Options mOpt = new BitmapFactory.Options();
	/**
	 * Bound to the looper of the thread that constructs this object, so that thread must have a
	 * looper.
	 */
	private final Handler mHandler = new Handler();
	private Book mBook;
	private Book mHDBook;
	private SystemFileDownloadTask mSystemTask;
	private int mPageCount;
	private int mPageDownloadedCount = 0;
	private int mDetailPageDownloadedCount = 0;
	private int mHDPageDownloadedCount = 0;
	private int mTextPageDownloadedCount = 0;
	private int thumbnailPageDownloadedCount = 0;
	/**
	 * Two entries whose product is the number of HD tiles per page; entry 0 is also the divisor in
	 * the HD tile names.
	 */
	private int[] mHDDivPerPageArray;
	private String mBookId;
	private int mBookCsid;
	private String mBookUrl;
	/**
	 * Count saved by an earlier session. The progress bar never shows less than this, and a count
	 * is only saved once the new count passes it.
	 */
	private int mDownloadedFileCountBeforeStarting;
	private CollectiveFileDownloadable mCaller;
	private boolean isReaded = true;
	private String mKey;
	private boolean mIsDrm;
	private String mAuthorString;
	/**
	 * Static and zero until setSdkVersion is called; each page stage passes it to the download
	 * manager.
	 */
	private static int mThreadSleepTime;
	private int mLinkSoundCount;// リンクの音
	private int mPageMusicCount;// 1Pの音
	private int mMovieCount;// 動画
	private int mfileListLinkCount;// イメージの音
	private static int mSdkVersion;
	private HttpDownloadManager httpDownloadManager;

	/**
	 * These three constants, plus the trailing 1 in the total, are the fixed terms of
	 * mTotalFileCount.
	 */
	private static final int XML_FILE_COUNT = 3;
	private static final int SYSTEM_FILE_COUNT = 1;
	private static final int BGM_FILE_COUNT = 1;
	public static final int CHILD_INDEX_BOOK_IMAGE = 0;
	public static final int CHILD_INDEX_COVER_PROGRESS_BAR = 1;
	public static final int CHILD_INDEX_DELETE_BUTTON = 2;
	public static final int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR = 3;
	public static final int CHILD_INDEX_TXT_DOWNLOAD_STATE = 4;

	/**
	 * Must run before startDownload. The progress bar must be non-null, and book.getTotal() must
	 * parse as an int or this throws NumberFormatException. Set the before-start count first,
	 * because setInitialProgress shows it on the bar.
	 */
	public void init(CollectiveFileDownloadable caller, Context context,
			String bookUrl, int bookCsid, String authorString, Book book,
			Book hdBook, Storage storage, ProgressBar progressBar, String key,
			boolean isDrm) {
		mCaller = caller;
		mContext = context;
		mBook = book;
		mHDBook = hdBook;
		mStorage = storage;
		mKey = key;
		mIsDrm = isDrm;
		mDownloadProgressBar = progressBar;
		mIsDownloadStopped = false;
		mBookId = mBook.getId();
		mBookCsid = bookCsid;
		mBookUrl = bookUrl;
		mAuthorString = authorString;
		// Per-book threshold for the page, text and thumbnail stages; the detail and HD thresholds
		// are multiples of it.
		mPageCount = Integer.parseInt(mBook.getTotal());
		mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mHDBook);

		Log.d(TAG, "beforeStart=" + mDownloadedFileCountBeforeStarting);
		mDownloadProgressBar.setVisibility(View.INVISIBLE);
		// Computes the total here, so the bar range is known before any download starts.
		setInitialProgress();
	}

	public final void startDownload() {
		mIsDownloadStopped = false;
		mIsDownloading = true;
		// A start after a stop on this instance counts every stage from zero again and builds a
		// new system task, as the first start does. Offline, the count init restored is kept.
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount = 0;
		}
		// Stage counters restart each run, so every stage threshold is measured against this run
		// only.
		mPageDownloadedCount = mDetailPageDownloadedCount = mHDPageDownloadedCount = 0;
		mTextPageDownloadedCount = thumbnailPageDownloadedCount = 0;
		mSystemTask = null;

		// A fresh manager each start, since stopDownload destroys the previous one.
		httpDownloadManager = new HttpDownloadManager();

		// Posting defers the work to this thread's looper, so startDownload returns before any
		// task is queued. Pages, XML and BGM start side by side; the XML files are fetched on a
		// thread of their own, off this looper.
		final Handler handler = new Handler();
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

	/**
	 * Static, so it applies to every instance: 200 ms on SDK 4 or lower or on the "tg03" device,
	 * else 20 ms.
	 */
	public final static void setSdkVersion(final int sdkVersion) {
		mSdkVersion = sdkVersion;
		if (mSdkVersion <= 4) {
			mThreadSleepTime = 200;
		} else {
			if (Build.DEVICE.equals("tg03")) {
				mThreadSleepTime = 200;
			} else {
				mThreadSleepTime = 20;
			}
		}
	}

	/**
	 * Does nothing unless a download is running. It cancels queued HTTP tasks, flags the system
	 * task and notifies the caller once.
	 */
	public final void stopDownload() {
		if (mIsDownloading) {
			mIsDownloadStopped = true;
			if (httpDownloadManager != null) {
				httpDownloadManager.deleteTasks();
				httpDownloadManager.destroy();
			}
			mIsDownloading = false;
			if (mSystemTask != null) {
				mSystemTask.setIsStop(true);
			}
			// The caller is notified synchronously, after the flags are already set.
			mCaller.onCollectiveDownloadStopped();
		}
	}

	public final Boolean isDownloading() {
		return mIsDownloading;
	}

	/**
	 * Persists only progress beyond the earlier session, so a short run never overwrites a larger
	 * saved count.
	 */
	public void saveDownloadFileCount() {
		if (mDownloadedFileCount > mDownloadedFileCountBeforeStarting) {
			mCaller.saveDownloadFileCount(mBookId, mBookCsid,
					mDownloadedFileCount);
			Log.d(TAG, "saveFileC=" + mDownloadedFileCount);
		}
	}

	/**
	 * Rebinds the downloader to a new bar, restoring its range and current position.
	 */
	public final void resetDownloadProgressBar(final ProgressBar progressBar) {

		mDownloadProgressBar = progressBar;

		mDownloadProgressBar.setMax(mTotalFileCount);
		// Shows the larger of the saved and current counts, e.g. saved 40 and current 12 shows 40.
		if (mDownloadedFileCount < mDownloadedFileCountBeforeStarting) {
			mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting);
		} else {
			mDownloadProgressBar.setProgress(mDownloadedFileCount);
		}

	}

	/**********************************************************
	 * Override of Interfaces
	 **********************************************************/
	@Override
	public void bitmapDownloaded(final Bitmap bit, int pageNo, int viewType) {

		// After a stop a late result is only recycled, never counted, so the count stays where the
		// stop left it.
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}

		} else {
			// Offline, nothing is counted, not even pages found in the cache.
			if (NetworkUtil.isConnected(mContext)) {
				mDownloadedFileCount++;

				mPageDownloadedCount++;

				// Cached pages report synchronously from downloadPage, so if every page is cached
				// the detail stage starts inside that loop's last iteration.
				if (mPageDownloadedCount >= mPageCount) {
					pageDownloadCompleted();
				}

				Log.d(TAG, "bitD=" + mDownloadedFileCount);
				updateProgress();
			}

			// The bitmap is recycled here and not kept.
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
		}
	}

	@Override
	public void detailBitmapDownloaded(final Bitmap bit, int pageNo,
			int position, int viewType) {

		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
		} else {
			if (NetworkUtil.isConnected(mContext)) {
				mDownloadedFileCount++;

				mDetailPageDownloadedCount++;

				Log.d(TAG, "detD=" + mDownloadedFileCount);

				// Each page has nine detail tiles, so 10 pages need 90 callbacks before the HD
				// stage.
				if (mDetailPageDownloadedCount >= 9 * mPageCount) {
					detailPageDownloadCompleted();
				}
				updateProgress();
			}

			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
		}
	}

	@Override
	public void hdBitmapDownloaded(final Bitmap result, int pageNo,
			int position, int viewType) {

		if (mIsDownloadStopped) {
			if (result != null && !result.isRecycled()) {
				result.recycle();
			}
		} else {
			if (NetworkUtil.isConnected(mContext)) {
				mDownloadedFileCount++;

				mHDPageDownloadedCount++;

				Log.d(TAG, "detD=" + mDownloadedFileCount);

				// With 10 pages and a 2x3 grid, 60 HD tiles must report before the next stage.
				if (mHDPageDownloadedCount >= mPageCount * mHDDivPerPageArray[0]
						* mHDDivPerPageArray[1]) {
					hdPageDownloadCompleted();
				}
				updateProgress();
			}

			if (result != null && !result.isRecycled()) {
				result.recycle();
			}
		}
	}

	@Override
	public void textPageDownloaded(int pageNo, StringBuffer buffertext) {
		// A stopped download ignores text results; there is no buffer to release.
		if (mIsDownloadStopped) {

		} else {
			if (NetworkUtil.isConnected(mContext)) {
				mDownloadedFileCount++;

				mTextPageDownloadedCount++;
				if (mTextPageDownloadedCount >= mPageCount) {
					textPageDownloadCompleted();
				}
				updateProgress();
			}
		}
	}

	@Override
	public void thumbnailDownloaded(ImageView iView, final Bitmap bit,
			final ProgressBar pBar) {
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
		} else {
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
	}

	@Override
	public void systemFileDownloaded(final Boolean result) {
		// The system task reports from its worker thread; the count is raised on mHandler's
		// thread, where every other stage raises it, so no increment is lost.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIsDownloadStopped) {

				} else {
					// Only a successful system task adds to the count, and no connectivity check
					// applies here.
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
	public void bgmDownloaded(Boolean downloadSucceeded) {
		if (mIsDownloadStopped) {

		} else {
			// Counts the BGM file whether or not downloadSucceeded is true.
			if (NetworkUtil.isConnected(mContext)) {
				mDownloadedFileCount++;
				Log.d(TAG, "bgmD=" + mDownloadedFileCount);
				updateProgress();
			}
		}
	}

	/**********************************************************
	 * Download progress and completion Methods
	 **********************************************************/
	private boolean isDownloadCompleted() {
		// Exact equality: a count that passes the total without landing on it never completes.
		return (mDownloadedFileCount == mTotalFileCount);
	}

	private void updateProgress() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// The bar only moves forward once this run passes the saved count, so a resumed
				// download does not jump back.
				if (mDownloadedFileCount > mDownloadedFileCountBeforeStarting) {

					Log.d("fileC", "progress=" + mDownloadedFileCount);
					Log.d("fileC", "total=" + mTotalFileCount);
					// onDownloadCompleted clears the bar, and later queued posts may still arrive.
					if (mDownloadProgressBar != null) {
						mDownloadProgressBar.setProgress(mDownloadedFileCount);
					}
				}
				// Several queued posts can see the final count; only the first one completes.
				if (isDownloadCompleted() && mIsDownloading) {
					onDownloadCompleted();
				}
			}
		});
	}

	private void onDownloadCompleted() {
		// Hiding the bar is posted, so it happens after the caller's completion callback below has
		// returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDownloadProgressBar.setVisibility(View.INVISIBLE);
				mDownloadProgressBar.destroyDrawingCache();
				mDownloadProgressBar = null;
			}
		});

		// Cleared first, so any later updateProgress post sees the run as finished.
		mIsDownloading = false;
		if (httpDownloadManager != null) {
			httpDownloadManager.deleteTasks();
			httpDownloadManager.destroy();
			httpDownloadManager = null;
		}

		// Suggests garbage collection after many bitmaps were decoded and recycled.
		System.gc();
		mCaller.onCollectiveDownloadCompleted();
	}

	private final void setInitialProgress() {
		// The bar is only made visible when isReaded is set; it defaults to true.
		if (isReaded) {
			mDownloadProgressBar.setVisibility(View.VISIBLE);
		}

		// Files per page: 10 + 1 plus the HD tiles, plus one text page for search-tool books. With
		// a 2x2 HD grid this gives 15 per page.
		int pageFileCount = 10 + 1 + mHDDivPerPageArray[0]
				* mHDDivPerPageArray[1];
		if (mBook.isSearchTool()) {
			pageFileCount += 1;
		}

		// pages.xmlとpage_link.xmlを解析
		ArrayList<FileList> fileLists = new FileListXMLParser()
				.parse(getFileListLinkFilePath(), mKey, mIsDrm);
		mfileListLinkCount = 0;
		for (int i = 0; i < fileLists.size(); i++) {
			// Only entries naming a non-empty file are counted.
			if (!(fileLists.get(i).getFile() == null)) {
				if (!("".equals(fileLists.get(i).getFile()))) {
					mfileListLinkCount++;
				} else {

				}
			} else {

			}
		}

		// listメモリ開放
		fileLists.clear();

		// リンクのファイル数を正確に取得する
		ArrayList<PageLink> links = new PageLinkXMLParser()
				.parse(getPageLinkFilePath(), mKey, mIsDrm);
		mLinkSoundCount = 0;
		for (int i = 0; i < links.size(); i++) {
			// Only sound, video, multi and embedded-video links add a file; other link kinds are
			// ignored.
			if (links.get(i).getKind() == AppConstants.LINK_SOUND || links.get(i).getKind() == AppConstants.LINK_VIDEO
					|| links.get(i).getKind() == AppConstants.LINK_MULTI || links.get(i).getKind()==AppConstants.LINK_PAGE_EMBEDVIDEO) {
				mLinkSoundCount++;
			}
		}
		// listメモリ開放
		links.clear();
		// 音楽ファイルの数を取得
		ArrayList<Page> musicPages = new PagesXMLParser()
				.parse(getPagesFilePath(), mKey, mIsDrm);
		mPageMusicCount = 0;
		for (int i = 0; i < musicPages.size(); i++) {
			// Pages with a non-empty music name each add one file.
			if (musicPages.get(i).getMusic() != null
					&& !(musicPages.get(i).getMusic().equals(""))) {
				mPageMusicCount++;
			}
		}
		// listメモリ開放
		musicPages.clear();
		// pages.xmlから動画ファイルのカウントを取得.
		ArrayList<Page> pages = new PagesXMLParser().parse(
				getPagesFilePath(), mKey, mIsDrm);
		mMovieCount = 0;
		for (int i = 0; i < pages.size(); i++) {
			// Any non-null movie entry counts, even an empty one.
			if (pages.get(i).getMovie() != null) {
				mMovieCount++;
			}
		}
		// listメモリ開放
		pages.clear();

		/**
		 * <pre>
		 * ダウンロードファイル総数
		 *
		 *   link.xml：    リンクの音
		 *   movie：       動画
		 *   pages.xml    1ページ分の音
		 *   filelist.xml イメージの音
		 * </pre>
		 */
		mTotalFileCount = mLinkSoundCount + mfileListLinkCount
				+ mPageMusicCount + mMovieCount
				+ SYSTEM_FILE_COUNT + BGM_FILE_COUNT
				+ XML_FILE_COUNT + mPageCount * pageFileCount + 1;
		// For example, 10 pages at 15 files each, plus the 3 + 1 + 1 + 1 fixed terms, give 156,
		// before adding the link, music, movie and filelist counts. The total is then handed to
		// the caller for storage.
		mCaller.saveDownloadFileTotalCount(mBookId, mBookCsid, mTotalFileCount);

		if (!NetworkUtil.isConnected(mContext)) {
			// Offline, the bar resumes from the caller's stored count, and startDownload keeps it.
			mDownloadedFileCount = mCaller.getDownloadFileCount(mBookId, mBookCsid);
		}

		mDownloadProgressBar.setMax(mTotalFileCount);
		// Starts from the saved count, not mDownloadedFileCount.
		mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting);

	}

	/**********************************************************
	 * Download Methods
	 **********************************************************/
	private void pageDownloadCompleted() {
		// Detail tiles start only after every page image has been counted.
		downloadDetailPage();
	}

	private void detailPageDownloadCompleted() {
		// A zero product means there are no HD tiles, so the HD stage is skipped and the text or
		// thumbnail stage starts at once.
		if (mHDDivPerPageArray[0] * mHDDivPerPageArray[1] != 0) {
			downloadHDPage();
		} else {
			hdPageDownloadCompleted();
		}
	}

	private void hdPageDownloadCompleted() {

		Book book = mBook;
		// Only search-tool books have text pages; other books go straight to thumbnails.
		if (book.isSearchTool()) {
			downloadTextPage();
		} else {
			downloadThumbnail();
		}
	}

	private void textPageDownloadCompleted() {
		// Thumbnails follow the text pages, as they do in the non-search path.
		downloadThumbnail();
	}

	private void thumbnailDownloadCompleted() {
		// The system-file task is the last stage of the page chain.
		downloadSystemFiles();
	}

	private void downloadSystemFiles() {
		// The system task is created only once per run, so reaching this stage again does not
		// restart it.
		if (mSystemTask == null) {
			// The task calls systemFileDownloaded from its worker thread; it is given the cached
			// XML paths, the book URL and the key.
			mSystemTask = new SystemFileDownloadTask(this,
					getLinkFilePath(mBookId), getPageLinkFilePath(),
					getPagesFilePath(), getFileListLinkFilePath(), mBookUrl,
					mBookId, mBookCsid, mStorage, mAuthorString, mKey, true,
					mIsDrm);
			mSystemTask.setIsStop(false);
			mSystemTask.setContext(mContext);
			mSystemTask.execute();
		}
	}

	private void downloadBgmFiles() {
		String filename = mBook.getBookMusicFileName();
		// Books without a music file name start no BGM task, so no BGM file is counted.
		if (filename != null) {
			Log.e("TEST", "collect:" + mBookUrl);
			BGMDownloadTask bgmTask = new BGMDownloadTask(this, filename,
					mBookUrl, mBookId, mStorage, mAuthorString, mKey, mIsDrm);
			bgmTask.execute();
		}
	}

	/**
	 * Runs on a background thread; the count and a stop are posted to mHandler's thread. Any
	 * exception skips the count for these files, and then the total can no longer be reached, so
	 * the download is stopped and the caller told.
	 */
	private void downloadXmlFiles() {
		if (!mIsDownloadStopped) {
			final Runnable stop = new Runnable() {
				@Override
				public void run() {
					saveDownloadFileCount();
					stopDownload();
				}
			};
			try {
				FileCache.saveXMLFile(getBookFilePath(), mBookUrl
						+ AppConstants.XML_NAME_BOOK + mAuthorString, mKey, mIsDrm);
				// The HD book XML is fetched only when the book names a zoomsd folder.
				if (!mBook.getZoomsdFolder().equals("")) {
					FileCache.saveXMLFile(getHDBookFilePath(), mBookUrl
							+ "ipad/" + AppConstants.XML_NAME_BOOK + mAuthorString, mKey,
							mIsDrm);
				}
				FileCache.saveXMLFile(getLinkFilePath(), mBookUrl + AppConstants.XML_NAME_LINK
						+ mAuthorString, mKey, mIsDrm);
				FileCache.saveXMLFile(getContentFilePath(), mBookUrl
						+ AppConstants.XML_NAME_CONTENT + mAuthorString, mKey, mIsDrm);
				FileCache.saveXMLFile(getPagesFilePath(), mBookUrl
						+ AppConstants.XML_NAME_PAGES + mAuthorString, mKey, mIsDrm);
				FileCache.saveXMLFile(getFileListLinkFilePath(), mBookUrl
						+ AppConstants.XML_NAME_FILELIST + mAuthorString, mKey, mIsDrm);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mIsDownloadStopped && NetworkUtil.isConnected(mContext)) {
							// Adds XML_FILE_COUNT + 1 = 4, matching the XML and trailing-1 terms
							// of the total, whether or not the HD book XML was fetched.
							mDownloadedFileCount += XML_FILE_COUNT + 1;
						}
						updateProgress();
					}
				});
			} catch (UnknownHostException e) {
				e.printStackTrace();
				// Both catches take the same path: stop posted to mHandler's thread.
				mHandler.post(stop);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(stop);
			}
		}
	}

	private void downloadTextPage() {
		Log.v("DownloadThread", "downloadTextPage started");
		// Pages are numbered from 1 to mPageCount inclusive.
		for (int i = 1; i <= mPageCount; i++) {
			if (mIsDownloadStopped) {
				break;
			}

			String filePath = mStorage.getCacheTextPath(i);
			if (!FileCache.isExists(filePath)) {
				TextPageDownloadTask task = new TextPageDownloadTask(this,
						filePath, mBookId, mBookUrl, mAuthorString, mKey, i,
						mIsDrm);
				httpDownloadManager.addTask(task);
			} else {
				// A cached text page is counted at once, with no task queued.
				textPageDownloaded(-1, null);
			}
		}
	}

	private void downloadThumbnail() {
		Log.v("DownloadThread", "downloadThumbnail started");
		for (int i = 1; i <= mPageCount; i++) {
			if (mIsDownloadStopped) {
				break;
			}
			// The thumbnail URL uses a string resource prefix, then the page number, ".jpg" and
			// the author string.
			String tnString = mBookUrl
					+ mContext.getString(AppInfo
							.getStringIdentifier("book_thumbnail_img")) + i
					+ ".jpg" + mAuthorString;
			String filePath = mStorage.getCacheThumbnailPath(i);
			if (!FileCache.isExists(filePath)) {

				ThumbnailPageBitmapDownloadTask task = new ThumbnailPageBitmapDownloadTask(
						this, null, mOpt, filePath, null, mKey, mIsDrm);
				task.setUri(tnString);
				httpDownloadManager.addTask(task);
			} else {
				thumbnailDownloaded(null, null, null);
			}
		}
	}

	private void downloadPage() {
		Log.v("DownloadThread", "downloadPage started");
		// The page stage runs first in the chain, so the manager's sleep time is set here before
		// any task is added.
		httpDownloadManager.setThreadSleepTime(mThreadSleepTime);
		for (int i = 1; i <= mPageCount; i++) {
			if (mIsDownloadStopped) {
				break;
			}
			String filePath = mStorage.getCachePagePath(i);
			if (!FileCache.isExists(filePath)) {
				PageBitmapDownloadTask task = new PageBitmapDownloadTask(this,
						mOpt, filePath, i, 0, mKey,
						mIsDrm);
				// Page URL pattern: book URL, "1/", the page number, ".jpg", then the author
				// string.
				String cacheString = mBookUrl + "1/" + i + ".jpg"
						+ mAuthorString;
				task.setUri(cacheString);
				httpDownloadManager.addTask(task);
			} else {
				bitmapDownloaded(null, -1, -1);
			}
		}
	}

	private void downloadDetailPage() {

		Log.v("DownloadThread", "downloadDetailPage started");
		httpDownloadManager.setThreadSleepTime(mThreadSleepTime);
		for (int i = 1; i <= mPageCount; i++) {
			if (mIsDownloadStopped) {
				break;
			}
			for (int j = 0; j < 9; j++) {

				// j runs over a 3x3 grid: j=5 gives x2y3, j=0 gives x1y1.
				String fileName = "x" + ((j / 3) + 1) + "y" + ((j % 3) + 1);

				// タスクの作成
				String cacheString = mBookUrl + "3/g_" + i + "/" + fileName
						+ ".jpg" + mAuthorString;
				String filePath = mStorage.getCacheZoomPagePath(i, fileName
						+ ".jpg");
				if (!FileCache.isExists(filePath)) {

					DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(
							this, mOpt, filePath, i, j, 0,
							mKey, mIsDrm);
					task.setUri(cacheString);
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

		final int pagesEachPages = mHDDivPerPageArray[0]
				* mHDDivPerPageArray[1];

		// With zero tiles per page this reports one tile, which meets the zero threshold, and the
		// loop below adds no tasks.
		if (pagesEachPages == 0) {
			hdBitmapDownloaded(null, -1, -1, -1);
		}

		for (int i = 1; i <= mPageCount; i++) {
			if (mIsDownloadStopped) {
				break;
			}
			for (int j = 0; j < pagesEachPages; j++) {

				// With mHDDivPerPageArray[0]=2 and 6 tiles, j=5 gives x3y2; x runs to the product
				// divided by entry 0, y runs to entry 0.
				String fileName = "x" + ((j / mHDDivPerPageArray[0]) + 1) + "y"
						+ ((j % mHDDivPerPageArray[0]) + 1);

				// タスクの作成
				String cacheString = mBookUrl + "ipad/4/g_" + i + "/"
						+ fileName + ".jpg" + mAuthorString;
				String filePath = mStorage.getCacheHDZoomPagePath(i, fileName
						+ ".jpg");

				if (!FileCache.isExists(filePath)) {
					HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(
							this, mOpt, filePath, i, j, 0,
							mKey, mIsDrm);
					task.setUri(cacheString);
					httpDownloadManager.addTask(task);
				} else {
					hdBitmapDownloaded(null, -1, -1, -1);
				}
			}
		}

	}

	/**********************************************************
	 * FilePath Methods
	 **********************************************************/
	private final String getBookFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
	}

	private final String getHDBookFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);
	}

	private final String getLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_LINK);
	}

	private final String getContentFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_CONTENT);
	}

	private final String getLinkFilePath(final String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_LINK);
	}

	private final String getPageLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGELINK);
	}

	private final String getPagesFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGES);
	}

	private final String getFileListLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);
	}

	/**
	 * init reads this value, so set it before calling init.
	 */
	public void setDownloadedFileCountBeforeStarting(
			int downloadedFileCountBeforeStarting) {
		mDownloadedFileCountBeforeStarting = downloadedFileCountBeforeStarting;
	}

	public int getDownloadedFileCountBeforeStarting() {
		return mDownloadedFileCountBeforeStarting;
	}

	public boolean isReaded() {
		return isReaded;
	}

	/**
	 * Affects only the next init, which decides whether the bar is shown.
	 */
	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}

}
