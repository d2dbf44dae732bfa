/*
 * Fetches a bitmap for the URI given through setUri, from the in-memory ImageCache first and over
 * HTTP on a miss, where it stores the decoded result back. setUri must run before execute, because
 * downloadImage reads the field and ignores the execute parameters.
 */
package com.ixrenex.ixrenex.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixrenex.ixrenex.component.ImageCache;
import com.dalvivo.actibook.activity.ThumbnailListActivity;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadBitmapTask extends AsyncTask<String, Integer, Bitmap> {

	private String uri;
	private HttpClient mClient;
	private HttpGet mGetMethod;
	public ImageView mImageView;
	private BitmapFactory.Options mOpt;
	public ProgressBar mProgressBar;

	public DownloadBitmapTask(ThumbnailListActivity.ImageAdapter imageAdapter, ImageView iView,
			BitmapFactory.Options opt, ProgressBar progressBar) {
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mImageView = iView;
		mOpt = opt;
		mProgressBar = progressBar;
	}

	public Bitmap downloadImage() {

		// The URI string is the key for both the lookup here and the store below.
		Bitmap bit = ImageCache.getImage(uri);
		if (bit == null) {

			try {
				mGetMethod.setURI(new URI(uri));
				HttpResponse resp = mClient.execute(mGetMethod);

				// Only codes below 400 are decoded; a 404, for example, leaves bit null and
				// nothing is cached.
				if (resp.getStatusLine().getStatusCode() < 400) {
					InputStream is = resp.getEntity().getContent();
					bit = createBitmap(is);
					ImageCache.setImage(uri, bit);
					is.close();

				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// The task runs once; shutting its client down also frees an unread error body.
				mClient.getConnectionManager().shutdown();
			}
		}

		// ダウンロードされたコンテンツをとってくる。

		return bit;
	}

	private Bitmap createBitmap(InputStream is) {
		// Decodes with the options the caller supplied, unlike the cover tasks, which build their
		// own.
		return BitmapFactory.decodeStream(is, null, mOpt);
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		return downloadImage();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
	}
}
