/*
 * Loads one page thumbnail on a background thread. It first asks JPEGFileCache for the image by
 * cache path, key and DRM flag, and only on a miss fetches mUri over HTTP, decodes an RGB_565
 * bitmap and saves it back to the cache. HttpDownloadManager starts the task through
 * executeAction, and the task reports back with downloadStarted in the background and
 * downloadCompleted on the UI thread, so the manager can hold back further tasks. onPostExecute
 * hands the bitmap, possibly null, to the adapter along with the target ImageView and ProgressBar.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * スレッドでインターネットから画像をダウンロードするクラス
 * 
 */
public class ThumbnailPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap>
        implements HttpDownloader {
    /**
     * httpClient
     */
    private HttpClient mClient = null;
    /**
     * Reused request object; downloadImage sets its URI from mUri just before sending.
     */
    private HttpGet mGetMethod = null;
    /**
     * ダウンロードマネージャのインスタンス
     */
    private HttpDownloadManager httpDownloadManager;
    /**
     * ダウンロード先のURL
     */
    private String mUri = null;
    /**
     * 読み込み完了後、呼び出すメソッドプロバイダー
     */
    private ThumbnailDownloadable mAdapter = null;
    /**
     * ダウンロードした画像の表示先
     */
    public ImageView mImageView;
    /**
     * 読み込み中に表示するプログレスバー
     */
    public ProgressBar mProgressBar;

    /**
     * デバイスのキャッシュファイルパス
     */
    private String mCacheFilePath = null;
    /**
     * ビットマップのオプション
     */
    private Options mOpt = null;
    /**
     * Key and DRM flag are passed unchanged to both getImage and saveImage, so a saved image is
     * read back with the same pair.
     */
    private String mKey;
    private boolean mIsDrm;

    public ThumbnailPageBitmapDownloadTask(ThumbnailDownloadable imageAdapter, ImageView iView,
            Options opt, String cacheFilePath, ProgressBar progressBar, String key, boolean isDrm) {
        mAdapter = imageAdapter;
        mClient = new DefaultHttpClient();
        mGetMethod = new HttpGet();
        mOpt = opt;
        mCacheFilePath = cacheFilePath;
        mImageView = iView;
        mProgressBar = progressBar;
        mKey = key;
        mIsDrm = isDrm;
    }

    /**
     * Runs on the background thread. The download is counted as started even on a cache hit,
     * because onPostExecute calls downloadCompleted unconditionally.
     */
    public Bitmap downloadImage() {
        // ダウンロード数をカウント. このカウントが多い場合、ダウンロードを行わない.
        httpDownloadManager.downloadStarted();

        Bitmap bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
        // A recycled bitmap can no longer be drawn, so it is treated as a miss and downloaded
        // again.
        if (bit != null && !bit.isRecycled())
            return bit;
        try {
            mGetMethod.setURI(new URI(mUri));
            HttpResponse resp = mClient.execute(mGetMethod);
            // Any status below 400 is read as an image body; from 400 up nothing is decoded or
            // saved.
            if (resp.getStatusLine().getStatusCode() < 400) {
                InputStream is = resp.getEntity().getContent();
                try {
                    bit = createBitmap(is);
                    JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
                } finally {
                    // Runs in finally, so the stream is closed even when decoding or saving
                    // throws.
                    is.close();
                }
            }
        } catch (Exception e) {
            Log.v("EXCEPTION", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        // The task's client is not used again, so its connection is released here.
        mClient.getConnectionManager().shutdown();
        return bit;
    }

    /**
     * インターネットから読み込んだバイトデータをBitmapに変換
     * 
     * @param is
     * @return 変換したBitmap(RGB_565)
     */
    private Bitmap createBitmap(InputStream is) {
        // Uses fresh Options rather than mOpt, so mOpt affects only reads from the cache, and the
        // result is copied into a mutable RGB_565 bitmap.
        Options opt = new Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        return BitmapFactory.decodeStream(is, null, opt).copy(Bitmap.Config.RGB_565, true);
    }

    /**
     * Must be set before execution; a null or malformed value makes new URI throw, and the catch
     * block leaves the result without a downloaded image.
     */
    public void setUri(String uri) {
        this.mUri = uri;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadImage();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread and frees the manager's slot before the adapter receives the
        // result.
        httpDownloadManager.downloadCompleted();
        mAdapter.thumbnailDownloaded(mImageView, result, mProgressBar);
    }

    /**
     * Called by HttpDownloadManager.addTask when the task is queued; both downloadImage and
     * onPostExecute rely on it being set.
     */
    public void setDownloadManager(HttpDownloadManager downloadManager) {
        this.httpDownloadManager = downloadManager;
    }

    public HttpDownloadManager getDownloadManager() {
        return httpDownloadManager;
    }

    @Override
    public void executeAction() {
        this.execute();
    }
}
