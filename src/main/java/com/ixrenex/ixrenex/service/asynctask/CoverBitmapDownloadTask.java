/*
 * Loads one book cover off the main thread, from the JPEG file cache or else over HTTP, and passes
 * it to the bookshelf activity on the main thread. The download manager is told when the work
 * starts and when it ends. setDownloadManager must be called before executeAction, because
 * downloadImage and onPostExecute both use the manager.
 */
package com.ixrenex.ixrenex.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixrenex.ixrenex.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoverBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader{

	private HttpClient mClient;
	private HttpGet mGetMethod;
	private ImageView mImageView;
	private BookShelfActivity mAdapter;
	/**
	 * Passed back unchanged with mGroupId, the view and the progress bar in coverBitmapDownloaded.
	 */
	private int mHistoryBookIdx;
	private ProgressBar mProgressBar;
	/**
	 * Used only for the cache read, because createBitmap replaces it before decoding a download.
	 */
	private BitmapFactory.Options mOpt;
	private String mCacheFilePath;
	private String mUri;
	private String mKey;
	private boolean mIsDrm;
	private int mGroupId;
    private HttpDownloadManager httpDownloadManager;	

	
	/**
	 * Each instance builds its own client and GET request, so it performs at most one fetch.
	 */
	public CoverBitmapDownloadTask(BookShelfActivity imageAdapter, ImageView iView,
			ProgressBar progressBar, int historyBookIdx, BitmapFactory.Options opt, String cacheFilePath,String uri,String key,int groupId, boolean isDrm) {
		mAdapter = imageAdapter;
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mImageView = iView;
		mProgressBar = progressBar;
		mHistoryBookIdx = historyBookIdx;
		mOpt = opt;
		mCacheFilePath = cacheFilePath;
		mUri=uri;
		mKey=key;
		mGroupId=groupId;
		mIsDrm = isDrm;
	}




	/**
	 * Returns a cached bitmap that is not recycled without touching the network. Otherwise it
	 * fetches mUri, then decodes and saves the body. Any failure, including a malformed URI, is
	 * printed, and the cache result is returned, which is null on a miss.
	 */
	public Bitmap downloadImage() {
		httpDownloadManager.downloadStarted();
		Bitmap bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
		if (bit == null || bit.isRecycled()) {
			try {
				mGetMethod.setURI(new URI(mUri));
				HttpResponse resp = mClient.execute(mGetMethod);
				// Codes below 400 are decoded, so a 200 is used, while a 404 or 500 leaves bit as
				// the cache result.
				if (resp.getStatusLine().getStatusCode() < 400) {
					InputStream is = resp.getEntity().getContent();
					// The bitmap is saved only after a decode; the inner finally closes the body
					// even if decoding or saving throws.
					try {
						bit = createBitmap(is);
						JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
					} finally {
						is.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The task runs once, so its client is released here.
				mClient.getConnectionManager().shutdown();
			}
		}	
		// ダウンロードされたコンテンツをとってくる。
		return bit;
	}

	/**
	 * RGB_565 uses two bytes per pixel instead of four for ARGB_8888; these fresh options
	 * overwrite mOpt.
	 */
	private Bitmap createBitmap(InputStream is) {
		mOpt = new BitmapFactory.Options();
		mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		mOpt.inPurgeable = true;
		return BitmapFactory.decodeStream(is, null, mOpt);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// メインのスレッドからImageView/ProgressBarに対してイメージをセット/プログレスバーを非表示にする。
		Log.d("exute","excute");
		// Runs on the main thread. result may be null when both the cache and the download failed.
		mAdapter.coverBitmapDownloaded(mImageView, mProgressBar, mHistoryBookIdx,mGroupId, result);
		httpDownloadManager.downloadCompleted();
	}




	@Override
	public void setDownloadManager(HttpDownloadManager downloadManager) {
		this.httpDownloadManager=downloadManager;
		
	}




	@Override
	public HttpDownloadManager getDownloadManager() {
		return this.httpDownloadManager;
	}




	/**
	 * Starts the task with no parameters; doInBackground ignores them and reads mUri.
	 */
	@Override
	public void executeAction() {
		execute();
	}

}
