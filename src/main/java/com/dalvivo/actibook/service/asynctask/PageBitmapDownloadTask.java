/*
 * Fetches one full page image for the viewer on a background thread, trying JPEGFileCache first
 * and falling back to HTTP from mUri; a downloaded bitmap is stored back into the cache.
 * setDownloadManager and setUri must be called before executeAction, because downloadImage
 * notifies the manager at start and builds its request from mUri. onPostExecute notifies the
 * manager again at the end and passes the bitmap, or null, to bitmapDownloaded with the page
 * number and view type.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 指定されたURLから画像をダウンロードし、ビューアにセットする
 */
public class PageBitmapDownloadTask extends
		AsyncTask<String, Integer, Bitmap> implements HttpDownloader{
	
	private String TAG = "PageBitmapDownloadTask.java";
	private PageBitmapDownloadable mViewer;
	private String mUri;
	private String mCacheFilePath;
	
	private HttpClient mClient;
	private HttpGet mGetMethod;
	private BitmapFactory.Options mOpt;
	private int mPageNo;
	private int mViewType;
	private HttpDownloadManager httpDownloadManager;
	private String mKey;
	private boolean mIsDrm;

	public PageBitmapDownloadTask(PageBitmapDownloadable caller, BitmapFactory.Options opt, String cacheFilePath, int pageNo, int viewType, String key, boolean isDrm) {
		// Viewerの読みこみ
		mViewer = caller;
		
		// HTTP通信の準備
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		// These options are used for the cache read. createBitmap replaces this field, so after a
		// download the task holds the decode options instead.
		mOpt = opt;
		
		mCacheFilePath=cacheFilePath;
		mPageNo=pageNo;
		mViewType=viewType;
		mKey = key;
		mIsDrm = isDrm;
	}

	/**
	 * 画像をダウンロードする
	 * @return ダウンロードした画像のBitmap
	 */
	Bitmap downloadImage() {

		// ダウンロードが始まったことを通知
		httpDownloadManager.downloadStarted();
		
		//キャッシュファイルがロード可能か判断
		Bitmap bit=JPEGFileCache.getImage(mCacheFilePath,mOpt, mKey, mIsDrm);
			
		// The cache read sits outside the try, so only errors on the network path below are
		// absorbed. A recycled cached bitmap counts as a miss.
		if(bit==null || bit.isRecycled()){ 
			//ロード画像ファイルがnullを返すか、既に削除された場合、下記の処理
			
			try{
				mGetMethod.setURI(new URI(mUri));
	
				//指定された場所から画像をダウンロード
				HttpResponse resp = mClient.execute(mGetMethod);
	
				int statusCode=resp.getStatusLine().getStatusCode();
				// Statuses below 400 are decoded, 3xx included; at 400 or above, bit keeps the
				// cache result.
				if(statusCode<400){ //エラーなどでない場合
	
						//取得したファイルからInputStreamを作成
						InputStream is = resp.getEntity().getContent();
						
						//InputStreamからBitmapを作成
						bit = createBitmap(is);
						
						//キャッシュファイルに保存
						JPEGFileCache.saveImage(mCacheFilePath,bit,mKey,mIsDrm);
								
						is.close();
				}
							
			}catch(OutOfMemoryError e){
				// An OutOfMemoryError here is logged and swallowed, so the viewer receives bit as
				// it stood.
				DebugUtil.writeLog(TAG, e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bit;

	}
	
	/**
	 * Bitmapファイルを作成し、返す
	 * @param is
	 * @return 入力InputStreamのBitmap
	 */
	private Bitmap createBitmap(InputStream is) {
		mOpt = new BitmapFactory.Options();
		mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		mOpt.inPurgeable = true;
		// Returns the decoded RGB_565 bitmap as it is, without a mutable copy. Undecodable data
		// gives null, which is then passed to JPEGFileCache.saveImage and returned.
		Bitmap bit = BitmapFactory.decodeStream(is, null, mOpt);
		return bit;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		
		// ダウンロードが完了したことを通知
		httpDownloadManager.downloadCompleted();
		
		//ダウンロードできなかった場合、nullが渡される
		mViewer.bitmapDownloaded(result,mPageNo,mViewType);
	
		if(result==null){
			// A null result logs the requested URI under the tag "null", after the viewer has
			// already been told.
			Log.d("null", "url=" + mUri);
		}

	}
	
	/**
	 * ダウンロードするファイルのURI
	 */
	public void setUri(String uri) {
		mUri=uri;
	}

	@Override
	public void setDownloadManager(HttpDownloadManager downloadManager) {
		this.httpDownloadManager = downloadManager;
	}

	@Override
	public HttpDownloadManager getDownloadManager() {
		return this.httpDownloadManager;
	}

	@Override
	public void executeAction() {
		execute();
	}
}
