/*
 * Downloads a book's background-music file into the storage cache on a background thread and
 * reports the outcome to the caller on the UI thread. doInBackground ignores its arguments and
 * runs downloadBGM, and onPostExecute hands that Boolean to the caller's bgmDownloaded.
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BGMDownloadTask extends AsyncTask<String, Integer, Boolean>{

	private BGMDownloadable mCaller;
	private String mBookUrl;
	private String mBGMFilePath;
	private String mAuthorString;
	private Storage mStorage;
	private String mKey;
	private boolean mIsDrm;
	
	public BGMDownloadTask(BGMDownloadable caller, String linkFilePath, String bookUrl, String bookId, Storage storage,
			String author_string, String key, boolean isDrm){
		super();
		mCaller = caller;
		mBGMFilePath = linkFilePath;
		mBookUrl = bookUrl;
		mStorage = storage;
		mAuthorString = author_string;
		mKey = key;
		mIsDrm = isDrm;
	}
	
	public Boolean downloadBGM(){
		// A file already in the cache ends the task with false without any request. A failed
		// download also returns false, so false alone does not signal an error.
		String outFilePath = mStorage.getCacheSystemPath(mBGMFilePath);
		if(FileCache.isExists(outFilePath)){
		    return false;
		}else{
			//지정된 URI로부터 데이터 가져오기
			HttpGet get = new HttpGet(mBookUrl + "system/" + mBGMFilePath + mAuthorString);
			// The request URL is built by joining bookUrl, "system/", the file path and the author
			// string, with no separators added. bookUrl must therefore end with a separator, and
			// the author string must carry its own.
			try{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse res = client.execute(get);
				int code = res.getStatusLine().getStatusCode();
				// Only a 200 response is written to the cache; any other status writes nothing and
				// gives false.
				if(code == 200){
					InputStream input= res.getEntity().getContent();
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
		return downloadBGM();
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		mCaller.bgmDownloaded(result);
	}

}
