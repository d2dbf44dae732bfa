/*
 * Searches one page of a book's text for a word, off the main thread. If the page's XML is not
 * cached, doInBackground downloads it first, then parses it and keeps every text entry that
 * contains mSearchWord. onPostExecute hands those entries to the TextSearchActivity. A class-wide
 * counter of running tasks lets callers check isAvailable before starting another task.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvivo.actibook.activity.TextSearchActivity;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;

import java.util.ArrayList;

public class SearchTask extends AsyncTask<Context, Void, ArrayList<Text>> {
	
	private TextSearchActivity mContext;
	private static final int MAX_TASK_NUMBER = 0;
	/**
	 * Shared by every instance and changed only under the SearchTask class lock; isAvailable reads
	 * it under the same lock.
	 */
	private static int mActiveTaskNumber = 0;
	private String mCacheFilePath;
	private String mBookUrl;
	private String mAuthorString;
	private String mKey;
	private int mPageNo;
	/**
	 * True from the start of doInBackground until the result has been delivered in onPostExecute.
	 */
	private boolean isTask;
	private ArrayList<Text> texts;
	private TextXMLParser textParser = new TextXMLParser();
	private boolean mIsDrm;
	private String mSearchWord;

	

	
	//↓メインスレッド:ここから
	public SearchTask(TextSearchActivity context, String cacheFilePath, String bookId, String bookUrl, String authorString, String key, String searchWord, int pageNo, boolean isDrm){
		this.mContext = context;
		this.mCacheFilePath = cacheFilePath;
		this.mBookUrl = bookUrl;
		this.mAuthorString = authorString;
		this.mKey = key;
		this.mSearchWord = searchWord;
		this.mPageNo = pageNo;
		this.mIsDrm = isDrm;
	}
	
	
	//バックグラウンドで余裕ができたかどうかを調べる
	public static synchronized Boolean isAvailable(){
		// With MAX_TASK_NUMBER at 0, this is true only while no task is counted as active, so
		// searches run one at a time.
		if(mActiveTaskNumber <= MAX_TASK_NUMBER){
			return true;
		}else{
			return false;
		}
	}
	
	
	
	//↓バックグラウンドスレッド
	
	@Override
	protected ArrayList<Text> doInBackground(Context... params) {

		isTask = true;
		// This count goes up here on the background thread and comes back down in onPostExecute,
		// so a task stays counted until its result has been handed to the activity. Both changes
		// hold the class lock, as the threads differ.
		synchronized (SearchTask.class) {
			mActiveTaskNumber++;
		}
		// A failed download is only logged; parsing still runs on whatever is at the cache path.
		try{
			//FileCacheに指定したファイルがあるのかを確認
			if (!FileCache.isExists(mCacheFilePath)) {
				//ない場合はサーバー側からダウンロードする
				String uri = new StringBuilder().append(mBookUrl).append("text/").append(mPageNo).append(".xml").append(mAuthorString).toString();//textのurl
				FileCache.saveXMLFile(mCacheFilePath, uri, mKey, mIsDrm);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Each kept entry is tagged with this task's page number so the activity can tell which
		// page a hit came from.
		texts = textParser.parse(mCacheFilePath, mKey, mIsDrm);
		ArrayList<Text> resultTexts = new ArrayList<Text>();
		for(int i = 0; i < texts.size(); i++){
			texts.get(i).setPageNum(mPageNo);
			// Case-sensitive substring match; for example, searching "ab" keeps "cab" but not
			// "AB".
			if(texts.get(i).getText().indexOf(mSearchWord) != -1){
				resultTexts.add(texts.get(i));
			}
		}
		return resultTexts;
	}
	//↑バックグラウンドスレッド
	
	
	//↓メインスレッド=バックグラウンドの終了時に自動的に実行
	@Override
	protected void onPostExecute(ArrayList<Text> texts) {
		synchronized (SearchTask.class) {
			mActiveTaskNumber--;
		}
		mContext.showResult(texts);
		isTask = false;
	}
	//↑メインスレッド
	
	public boolean isTask(){
		return isTask;
	}
}
