/*
 * Loads one HD page image for an HD-page adapter on a background thread. It tries JPEGFileCache
 * with the given key and DRM flag first, and otherwise downloads the image from mUri and saves it
 * back to the cache. Both setDownloadManager and setUri must be called before executeAction:
 * downloadImage notifies the manager at the start and builds its request from mUri. onPostExecute
 * notifies the manager again at the end and passes the bitmap, or null, to hdBitmapDownloaded with
 * the page number, position and view type.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 指定されたURLから画像をダウンロードし、アダプターにセットする
 */
public class HDPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader{
	
	private String TAG = "HDPageBitmapDownloadTask.java";
	private HDPageBitmapDownloadable mAdapter;
	private String mUri;
	private String mCacheFilePath;
	
	private HttpClient mClient;
	private HttpDownloadManager httpDownloadManager;	

	private HttpGet mGetMethod;
	private BitmapFactory.Options mOpt;
	public ProgressBar mProgressBar;

	public int mPageNum;
	public int mPosition;
	private int mViewType;
	private String mKey;
	private boolean mIsDrm;
	
	public HDPageBitmapDownloadTask(HDPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, 
			int position, int viewType, String key, boolean isDrm) {
		// Adapterの読みこみ
		mAdapter = imageAdapter;
		
		// HTTP通信の準備
	    mClient = new DefaultHttpClient();

	    // A single reusable request object is created here; downloadImage later sets its URI from
	    // mUri.
	    mGetMethod = new HttpGet();

		mOpt = opt;
		
		mCacheFilePath=cacheFilePath;
		mPageNum=page_num;
		mPosition=position;
		mViewType = viewType;
		mKey = key;
		mIsDrm = isDrm;
	}

	/**
	 * 画像をダウンロードする
	 * @return ダウンロードした画像のBitmap
	 */
	public Bitmap downloadImage() {

		// ダウンロードが始まったことを通知
		httpDownloadManager.downloadStarted();
		
		Bitmap bit=null;

		 
		try {
			//キャッシュファイルがロード可能か判断
			bit=JPEGFileCache.getImage(mCacheFilePath,mOpt, mKey, mIsDrm);
				
			// A cached bitmap that is missing or already recycled triggers the network download.
			if(bit==null||bit.isRecycled()){ 
				//ロード画像ファイルがnullを返すか、既に削除された場合、下記の処理
				
				mGetMethod.setURI(new URI(mUri));

				//指定された場所から画像をダウンロード
				HttpResponse resp = mClient.execute(mGetMethod);
				
				int statusCode=resp.getStatusLine().getStatusCode();
				// Every status below 400 is treated as success, so a 3xx response body is decoded
				// as well. At 400 or above nothing is downloaded, and bit keeps the value read
				// from the cache.
				if(statusCode<400){ //エラーなどでない場合

						//取得したファイルからInputStreamを作成
						InputStream is = resp.getEntity().getContent();
						
						//InputStreamからBitmapを作成
						bit = createBitmap(is);
						
						//キャッシュファイルに保存
						JPEGFileCache.saveImage(mCacheFilePath,bit, mKey, mIsDrm);
						
						is.close();
				}
			}
			
		}catch(OutOfMemoryError e){
			// Running out of memory is logged and swallowed, so the adapter still gets a callback
			// with bit as it stood.
			DebugUtil.writeLog(TAG, e.getMessage());
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return bit;

	}
		
	/**
	 * Bitmapファイルを作成し、返す
	 * @param is
	 * @return 入力InputStreamのBitmap
	 */
	private Bitmap createBitmap(InputStream is) {
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		Bitmap img=BitmapFactory.decodeStream(is, null, opt);
		// Decodes the stream as RGB_565 and returns a mutable RGB_565 copy. Undecodable data makes
		// decodeStream return null, so copy throws; downloadImage's catch then absorbs the error.
		return img.copy(Bitmap.Config.RGB_565, true);
	}
	
	/**
	 * ダウンロードするファイルのURI
	 */
	public void setUri(String uri) {
		mUri=uri;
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
		mAdapter.hdBitmapDownloaded(result, mPageNum, mPosition, mViewType);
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
