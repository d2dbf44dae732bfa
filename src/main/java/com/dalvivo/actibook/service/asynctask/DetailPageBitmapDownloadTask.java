/*
 * Fetches one page image for a detail-page adapter on a background thread, reading it from
 * JPEGFileCache when possible and otherwise downloading it from mUri and caching the result. An
 * HttpDownloadManager must be attached with setDownloadManager, and a URI set with setUri, before
 * executeAction starts the task. downloadImage tells the manager that work has started.
 * onPostExecute tells it the work has ended, then hands the bitmap, or null, to the adapter along
 * with the page number, position and view type.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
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
 * @see 詳細ページビューを表示させる画像のダウンロードに使う
 */
public class DetailPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader{
	
	private String TAG = "DetailPageBitmapDownloadTask.java";
	private DetailPageBitmapDownloadable mAdapter;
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

	public DetailPageBitmapDownloadTask(DetailPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, 
			int position, int viewType, String key, boolean isDrm) {
		// Adapterの読みこみ
		mAdapter = imageAdapter;
		
		// HTTP通信の準備
	    mClient = new DefaultHttpClient();
	    
	    // One client and one request object serve this task's single download; the target is
	    // filled in later by setURI inside downloadImage.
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
				
			// A recycled bitmap can no longer be drawn, so it is handled the same way as a cache
			// miss.
			if(bit==null || bit.isRecycled()){ 
				//ロード画像ファイルがnullを返すか、既に削除された場合、下記の処理
				
				mGetMethod.setURI(new URI(mUri));

				//指定された場所から画像をダウンロード
				HttpResponse resp = mClient.execute(mGetMethod);
	
				int statusCode=resp.getStatusLine().getStatusCode();
				// Any status below 400 counts as success, so a 304 is decoded too. A status of 400
				// or more skips the download, and the cache result is returned unchanged.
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
			// An OutOfMemoryError during loading or decoding is logged and not rethrown, so the
			// adapter receives whatever bit held at that point.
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
		// Decodes as RGB_565, at two bytes per pixel, and returns a mutable copy in the same
		// format. If the stream is not a decodable image, decodeStream returns null and the copy
		// call throws; the generic catch in downloadImage absorbs that error.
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
		mAdapter.detailBitmapDownloaded(result,mPageNum,mPosition,mViewType);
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
