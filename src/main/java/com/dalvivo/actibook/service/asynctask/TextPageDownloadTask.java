/*
 * Loads one page's text for display off the main thread, downloading its XML into the cache first
 * if it is missing. doInBackground parses the cached file and joins every text entry into one
 * buffer, one line per entry. onPostExecute passes that buffer and the page number to the
 * TextPageDownloadable. As an HttpDownloader, it reports its start and end to an
 * HttpDownloadManager, and executeAction starts it.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.TextPageDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;

import java.util.ArrayList;

public class TextPageDownloadTask extends AsyncTask<Context, Void, StringBuffer> implements HttpDownloader {
	
	private TextPageDownloadable mDownloadable;
	private String mCacheFilePath;
	private String mBookUrl;
	private String mAuthorString;
	private String mKey;
	private int mPageNo;
	private ArrayList<Text> texts;
	private TextXMLParser textParser = new TextXMLParser();
	private boolean mIsDrm;
	
	/**
	 * Set through setDownloadManager; it is told when the background work starts and when the
	 * result has been delivered.
	 */
	private HttpDownloadManager httpDownloadManager;

	public TextPageDownloadTask(TextPageDownloadable downloadable, String cacheFilePath, String bookId, String bookUrl, String authorString, String key, int pageNo, boolean isDrm) {
		this.mDownloadable = downloadable;
		this.mCacheFilePath = cacheFilePath;
		this.mBookUrl = bookUrl;
		this.mAuthorString = authorString;
		this.mKey = key;
		this.mPageNo = pageNo;
		this.mIsDrm = isDrm;
	}
	
	@Override
	protected StringBuffer doInBackground(Context... params) {
		// setDownloadManager must be called before execute, or this throws NullPointerException.
		// It pairs with downloadCompleted in onPostExecute.
		httpDownloadManager.downloadStarted();
		try{
			// A failed download is only logged; parsing still reads whatever is at the cache path.
			if (!FileCache.isExists(mCacheFilePath)) {
				//ない場合はサーバー側からダウンロードする
				String uri = new StringBuilder().append(mBookUrl).append("text/").append(mPageNo).append(".xml").append(mAuthorString).toString();//textのurl
				FileCache.saveXMLFile(mCacheFilePath, uri, mKey, mIsDrm);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		texts = textParser.parse(mCacheFilePath, mKey, mIsDrm);
		StringBuffer buffertext =new StringBuffer();
		for(int i = 0; i < texts.size(); i++){
			// Each entry is cleaned with replaceXmlIllegalCharacters and ends with a newline, so
			// entries "a" and "b" give "a\nb\n", and an empty page gives an empty buffer.
			buffertext.append(BookXMLParser.replaceXmlIllegalCharacters(texts.get(i).getText())+"\n");
		}
		return buffertext;
	}

	@Override
	protected void onPostExecute(StringBuffer buffertext) {
		httpDownloadManager.downloadCompleted();
		

		// The page number goes with the text so the receiver can tell which page finished when
		// several tasks run.
		mDownloadable.textPageDownloaded(mPageNo, buffertext);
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

		// Starts the task with no arguments; doInBackground does not use any.
		this.execute();
	}
}
