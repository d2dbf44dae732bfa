/*
 * Downloads one page's music file into the storage cache on a background thread. It then reports
 * the outcome, together with the page number it was built for, to the caller's pageMusicDownloaded
 * on the UI thread. doInBackground ignores its arguments.
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvivo.actibook.service.interfaces.PageMusicDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PageMusicDownloadTask extends AsyncTask<String, Integer, Boolean>{

	private PageMusicDownloadable mCaller;
	private String mBookUrl;
	private String mPageMusicFileName;
	private String mAuthorString;
	private Storage mStorage;
	private String mKey;
	private int mPageNo;
	private boolean mIsDrm;
	
	public PageMusicDownloadTask(PageMusicDownloadable caller, String pageMusicFileName, String bookId, String bookUrl, Storage storage,
			String author_string, String key, int pageNo, boolean isDrm){
		super();
		mCaller = caller;
		mPageMusicFileName = pageMusicFileName;
		mBookUrl = bookUrl;
		mStorage = storage;
		mAuthorString = author_string;
		mKey = key;
		mPageNo = pageNo;
		mIsDrm = isDrm;
	}
	
	public Boolean downloadPageMusic(){
		// The cache path comes from Storage by file name. A file already there returns false
		// without any request, the same result a failed download gives.
		String outFilePath = mStorage.getCacheSystemPath(mPageMusicFileName);
		if(FileCache.isExists(outFilePath)){
		    return false;
		}else{
			//指定されたURIからデータ取得
			DefaultHttpClient client = new DefaultHttpClient();
			// The URL joins bookUrl, "system/", the file name and the author string with no
			// separators added, so bookUrl must end with one.
			HttpGet get = new HttpGet(mBookUrl + "system/" + mPageMusicFileName + mAuthorString);
			try{
				HttpResponse res = client.execute(get);
				int code = res.getStatusLine().getStatusCode();
				// Only a 200 response is written to the cache; other codes write nothing and give
				// false.
				if(code == 200){
					InputStream input = res.getEntity().getContent();
					// Only a 200 response reaches here; the key and DRM flag go to FileCache,
					// which decides how the stream is stored.
					FileCache.saveInputStream(outFilePath, input, mKey, mIsDrm);
					input.close();
				}else{
					return false;
				}
			} catch (ClientProtocolException e) {
				Log.e("error",e.getMessage());
				return false;
			} catch (IOException e) {
				Log.e("error",e.getMessage());
				return false;
			}
			return true;
		}
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		return downloadPageMusic();
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		mCaller.pageMusicDownloaded(result, mPageNo);
	}

}
