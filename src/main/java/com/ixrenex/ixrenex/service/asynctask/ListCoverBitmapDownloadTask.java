/*
 * Fetches one cover for a DraggableAdapter item, trying the JPEG file cache with the given path,
 * key and DRM flag, then HTTP, and saving any download to that same file. The caller must set the
 * URI with setUri before execute. The bitmap, possibly null, goes back to the adapter on the main
 * thread.
 */
package com.ixrenex.ixrenex.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixrenex.ixrenex.view.DraggableAdapter;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ListCoverBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {

	private HttpClient mClient;
	private HttpGet mGetMethod;
	private ImageView mImageView;
	private DraggableAdapter mAdapter;
	private int mHistoryBookIdx;
	private ProgressBar mProgressBar;
	private BitmapFactory.Options mOpt;
	private String mCacheFilePath;
	private String mUri;
	String mKey;
	private boolean mIsDrm;
	/**
	 * Each instance creates its own client and request and shuts the client down after one fetch.
	 */
	public ListCoverBitmapDownloadTask(DraggableAdapter imageAdapter, ImageView iView,
			ProgressBar progressBar, int historyBookIdx, BitmapFactory.Options opt, String cacheFilePath,String key, boolean isDrm) {
		mAdapter = imageAdapter;
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mImageView = iView;
		mProgressBar = progressBar;
		mHistoryBookIdx = historyBookIdx;
		mOpt = opt;
		mCacheFilePath = cacheFilePath;
		mKey=key;
		mIsDrm = isDrm;
	}

	/**
	 * A cache miss or a recycled bitmap triggers the download. Codes below 400 are decoded and
	 * saved; anything else, or an exception, returns the cache result unchanged.
	 */
	Bitmap downloadImage() {
		// ダウンロードされたコンテンツをとってくる。
		Bitmap bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
		if (bit == null || bit.isRecycled()) {
			try {
				mGetMethod.setURI(new URI(mUri));
				Log.v("uri", mUri);
				HttpResponse resp = mClient.execute(mGetMethod);
				if (resp.getStatusLine().getStatusCode() < 400) {
					InputStream is = resp.getEntity().getContent();
					// Closing the body in the finally keeps the stream from staying open when
					// decoding or saving throws.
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
		return bit;
	}

	/**
	 * New options replace mOpt, so the options passed to the constructor affect only the cache
	 * read.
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

	/**
	 * Runs on the main thread after doInBackground, with the index and views given at
	 * construction.
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		// メインのスレッドからImageView/ProgressBarに対してイメージをセット/プログレスバーを非表示にする。
		mAdapter.coverBitmapDownloaded(mImageView, mProgressBar, mHistoryBookIdx, result);
	}

	public void setUri(String uri) {
		mUri = uri;
	}
}
