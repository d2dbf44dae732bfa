/*
 * Downloads a linked PDF to a local file on a background thread and reports success to the
 * caller's pdfDownloaded on the UI thread; the arguments passed to execute are ignored.
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvivo.actibook.service.interfaces.PDFDownloadable;
import com.dalvivo.actibook.util.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PDFDownloadTask extends AsyncTask<String, Integer, Boolean>{

	private PDFDownloadable mCaller;
	private String mPDFFileUri;
	private String mFilePath;
	private String mFileName;
	private String mKey;
	private boolean mIsDrm;
	
	public PDFDownloadTask(PDFDownloadable caller, String linkFileUri, String filePath, String fileName,
			String key, boolean isDrm) {
		super();
		mCaller = caller;
		mPDFFileUri = linkFileUri;
		mFilePath = filePath;
		mFileName = fileName;
		mKey = key;
		mIsDrm = isDrm;
	}
	
	public Boolean downloadPDF() {
		// The path is a plain concatenation, so filePath must end with a separator. A directory
		// "books/" and name "a.pdf" give "books/a.pdf", but "books" would give "booksa.pdf".
		String outFilePath = mFilePath + mFileName;
		File file = new File(outFilePath);
		// An existing file returns false without any request, the same value a failure gives, so
		// the caller cannot tell the two apart from the result.
		if(file.exists()){
		    return false;
		}else{
			//指定されたURIからPDFファイル取得
			HttpGet get = new HttpGet(mPDFFileUri);
			try{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse res = client.execute(get);
				int code = res.getStatusLine().getStatusCode();
				// Only a 200 response is saved; any other status writes no file and gives false.
				if(code == 200){
					InputStream input = res.getEntity().getContent();
					// The key and DRM flag are handed to FileCache, which decides how the bytes
					// are written.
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
		return downloadPDF();
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		mCaller.pdfDownloaded(result);
	}

}
