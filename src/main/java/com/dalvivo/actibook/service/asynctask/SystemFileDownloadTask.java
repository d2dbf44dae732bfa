/*
 * Downloads the media and other files a book refers to, in one background pass of up to four
 * phases. First it reads link entries from pagelink.xml, falling back to link.xml when that yields
 * none. Then, in download mode only, it reads each page's music and then its movie, and last, when
 * a local HTML5 link exists, the files named in the file list. Each item follows the same steps:
 * fetch it, skip it on 404 or when a local copy has the server's size, otherwise delete that copy
 * and save the new one on status 200. Every item that is handled calls
 * mCaller.systemFileDownloaded(true) from the background thread, and onPostExecute reports the
 * overall result through the same callback on the main thread.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SystemFileDownloadTask extends AsyncTask<String, Integer, Boolean> {
	private SystemFileDownloadable mCaller;
	private String mLinkFilePath;
	private String mPagesFilePath;
	private String mBookUrl;
	private String mBookId;
	private int mBookCsid;
	private Context mContext;
	private Storage mStorage;
	/**
	 * Written by setIsStop from another thread and read at the start of every item in every phase,
	 * so it is volatile. Setting it makes the current phase return false before its next item.
	 */
	private volatile boolean mIsStop = false;
	private String mPageLinkFilePath;
	private String mAuthorString;
	private String mKey;
	private boolean mIsDownloadMode;	//ダウンロードモードか？
	private String mFileListFilePath;	//ローカルhtml5用
	private boolean mIsDrm;
	
	public SystemFileDownloadTask(SystemFileDownloadable caller, String linkFilePath, String pageLinkFilePath, String pagesFilePath, String fileListFilePath,
									String bookUrl, String bookId, int BookCsid, Storage storage, String authorString, String key, boolean isDownloadMode, boolean isDrm) {
		this.mCaller = caller;
		this.mLinkFilePath = linkFilePath;
		this.mPageLinkFilePath = pageLinkFilePath;
		this.mPagesFilePath = pagesFilePath;
		this.mFileListFilePath = fileListFilePath;	//ローカルhtml5用
		this.mBookUrl = bookUrl;
		this.mBookId = bookId;
		this.mBookCsid = BookCsid;
		this.mStorage = storage;
		this.mAuthorString = authorString;
		this.mKey = key;
		this.mIsDownloadMode = isDownloadMode;
		this.mIsDrm = isDrm;
	}
	
	/**
	 * Only the movie phase uses this context, to record page info in PageModel; if it is never
	 * set, that recording is skipped.
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Returns false as soon as a stop is seen or a request throws ClientProtocolException or
	 * IOException, and true once all phases finish. Items already saved stay on disk when it
	 * returns early.
	 */
	public Boolean downloadSystemFiles() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		//ここからlinkfileをdowmloadする
		ArrayList<PageLink> pageLinks = null;
		
		PageLinkXMLParser pageLinkXMLParser = new PageLinkXMLParser();
		// The size of this list decides which format is used: any entry means pagelink.xml drives
		// the first phase, and an empty list switches to link.xml.
		pageLinks = pageLinkXMLParser.parse(mPageLinkFilePath, mKey, mIsDrm);
		//pageLinksにデータが存在した場合
		if (pageLinks.size() > 0) {
			for (PageLink pageLink:pageLinks) {
				//途中でキャンセル
				if(mIsStop == true) {
					return false;
				}				
				// Entries of any other kind are skipped without a callback, so they do not count
				// toward the caller's progress.
				if(pageLink.getKind() != 3 && pageLink.getKind() != 6 &&
						pageLink.getKind() != 7 && pageLink.getKind() != 9) {
					continue;
				}
				// A URL with a ".." segment is never fetched, but it is still reported as done so
				// the caller's count of handled items stays complete.
				if(!isRelativeName(pageLink.getUrl())) {
					mCaller.systemFileDownloaded(true);
					continue;
				}
				String outFilePath;
				// Sound links are stored under the shared system cache path, while every other
				// kind goes under this book's movie path, keyed by book id and csid.
				if(pageLink.getKind() == AppConstants.LINK_SOUND) {
					outFilePath = mStorage.getCacheSystemPath(pageLink.getUrl());
				}else {
					outFilePath = mStorage.getCacheMoviePath(mBookId, mBookCsid, pageLink.getUrl());
				}
				
				// For mBookUrl ".../book/" and URL "a.mp3" this requests ".../book/system/a.mp3"
				// followed by mAuthorString, so mBookUrl is expected to end with a slash.
				HttpGet httpGet = new HttpGet(new StringBuilder().append(mBookUrl).append("system/").append(pageLink.getUrl()).append(mAuthorString).toString());
				
				try {
					// Every path that skips an item consumes the entity first, so the connection
					// is freed before the next request on the same client.
					HttpResponse response = httpClient.execute(httpGet);
					// A 404 is skipped and reported as done. Any other status besides 200 still
					// goes through the size check below but deletes, saves and reports nothing.
					if (404 == response.getStatusLine().getStatusCode()) {
						Log.e("SystemFileDownloadTask", "File Not Found!");

						mCaller.systemFileDownloaded(true); // 404でスキップ
						response.getEntity().consumeContent();
						continue;
					}
					//zipファイルじゃない場合
					if(pageLink.getKind() == AppConstants.LINK_SOUND || pageLink.getKind() == AppConstants.LINK_VIDEO || pageLink.getKind() == AppConstants.LINK_PAGE_EMBEDVIDEO) {
						//ローカルファイルが存在する場合
						if (FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
							
							//次のダウンロードへ
							mCaller.systemFileDownloaded(true);
							response.getEntity().consumeContent();
							continue;
							
						//ローカルファイルとダウンロードファイルのサイズが違う場合
						}else if (response.getStatusLine().getStatusCode() == 200 && FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != new File(FileCache.replaceSystemFileName(outFilePath)).length()){
							//ローカルファイルを削除する
							deleteFile(outFilePath);
						}
					}
					
					//zipファイルの場合
					if(pageLink.getKind() == AppConstants.LINK_MULTI) {
						//ローカルファイルが存在する場合
						if (FileCache.multiIsExists(outFilePath) && response.getEntity().getContentLength() == new File(outFilePath).length()) {
							
							//次のダウンロードへ
							mCaller.systemFileDownloaded(true);
							response.getEntity().consumeContent();
							continue;
							
						//ローカルファイルとダウンロードファイルのサイズが違う場合
						}else if (response.getStatusLine().getStatusCode() == 200 && FileCache.multiIsExists(outFilePath) && response.getEntity().getContentLength() != new File(outFilePath).length()){
							//ローカルファイルを削除する
							deleteFile(outFilePath);
						}
					}
					
					// Only a 200 writes the file and reports progress; the kind is passed so
					// FileCache can store each kind its own way.
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream in = response.getEntity().getContent();
						
						// ダウンロードしたファイルを保存する
						FileCache.saveInputStreamForLinkFile(outFilePath, in, mKey, mIsDrm, pageLink.getKind());
						
						in.close();
						
						//ダウンロードが終了したことを呼び出し元に伝える
						mCaller.systemFileDownloaded(true);
					}
				} catch (ClientProtocolException e) {
					Log.e("error", e.getMessage());
					return false;
				} catch (IOException e) {
					Log.e("error", e.getMessage());
					return false;
				}
			}
			pageLinks.clear();
			
		}
		/**
		 * pagelink.xmlが存在しない場合は、旧フォーマットに対応したlink.xmlを使う
		 */
		else {
			ArrayList<Link> links = null;		
			LinkXMLParser linkXMLParser = new LinkXMLParser();
			
			// The link.xml format is filtered on kinds 3, 6 and 7 only; otherwise the loop runs
			// the same steps as the pagelink loop above.
			links = linkXMLParser.parse(mLinkFilePath, mKey, mIsDrm);
				
			for (Link link:links) {
				//途中でキャンセル
				if(mIsStop == true) {
					return false;
				}
				if(link.getKind() != 3 && link.getKind() != 6
						&& link.getKind() != 7) {
					continue;
				}
				if(!isRelativeName(link.getUrl())) {
					mCaller.systemFileDownloaded(true);
					continue;
				}
				String outFilePath;
				if(link.getKind() == AppConstants.LINK_SOUND) {
					outFilePath = mStorage.getCacheSystemPath(link.getUrl());
				}else {
					outFilePath = mStorage.getCacheMoviePath(mBookId, mBookCsid, link.getUrl());
				}
				
				// Same URL layout as the pagelink loop: book URL, "system/", the link URL, then
				// mAuthorString.
				HttpGet httpGet = new HttpGet(new StringBuilder().append(mBookUrl).append("system/").append(link.getUrl()).append(mAuthorString).toString());
				
	            try {	   	
	                   HttpResponse response = httpClient.execute(httpGet);  		
	                   if (404 == response.getStatusLine().getStatusCode()) {
	                	   	Log.e("SystemFileDownloadTask", "File Not Found!");

	   					    mCaller.systemFileDownloaded(true); // 404でスキップ
	   					    response.getEntity().consumeContent();
	   					    continue;
	                   }
	                   //zipファイルじゃない場合
					   if(link.getKind() == AppConstants.LINK_SOUND || link.getKind() == AppConstants.LINK_VIDEO || link.getKind() == AppConstants.LINK_PAGE_EMBEDVIDEO) {
		                   //ローカルファイルが存在する場合
		                   if (FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
		                	   //次のダウンロードへ
		                	   mCaller.systemFileDownloaded(true);
		                	   response.getEntity().consumeContent();
		                	   continue;
						//ローカルファイルとダウンロードファイルのサイズが違う場合
		                   }else if (response.getStatusLine().getStatusCode() == 200 && FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != new File(FileCache.replaceSystemFileName(outFilePath)).length()){  
		                	   //ローカルファイルを削除する
		                	   deleteFile(outFilePath);
		                   }   
	                   }
	                   
	                 //zipファイルの場合
	                 if(link.getKind() == AppConstants.LINK_MULTI) {
	                	 //ローカルファイルが存在する場合
	                	 if (FileCache.multiIsExists(outFilePath) && response.getEntity().getContentLength() == new File(outFilePath).length()) {
	                		 
	                		//次のダウンロードへ
	                		 mCaller.systemFileDownloaded(true);
							 response.getEntity().consumeContent();
							 continue;

	                		//ローカルファイルとダウンロードファイルのサイズが違う場合
	                	 }else if (response.getStatusLine().getStatusCode() == 200 && FileCache.multiIsExists(outFilePath) && response.getEntity().getContentLength() != new File(outFilePath).length()){
	                		//ローカルファイルを削除する
	                		 deleteFile(outFilePath);
	                	 }
	                 }
	                   if (response.getStatusLine().getStatusCode() == 200) {
	                       InputStream in = response.getEntity().getContent();
	                       
	                       // ダウンロードしたファイルを保存する
	                       FileCache.saveInputStreamForLinkFile(outFilePath, in, mKey, mIsDrm, link.getKind());  
	                       
	                       in.close();
	                       
	                     //ダウンロードが終了したことを呼び出し元に伝える
	                       mCaller.systemFileDownloaded(true);
	                   }
	            } catch (ClientProtocolException e) {
	            		Log.e("error", e.getMessage());
	                    return false;
	            } catch (IOException e) {
	                    Log.e("error", e.getMessage());
	  	                return false;	
	            }
			}
			links.clear();
		}
		
		ArrayList<Page> pages = null;
		PagesXMLParser pagesXMLParser = new PagesXMLParser();
		
		// The page list is parsed here for the music phase and parsed again below for the movie
		// phase.
		pages = pagesXMLParser.parse(mPagesFilePath, mKey, mIsDrm);
			
		httpClient = new DefaultHttpClient();
		for (Page page:pages) {
			//途中でキャンセル
			if(mIsStop == true) {
				return false;
			}
			//ダウンロードモードでない場合、または音声ファイルが無い場合はスキップ
			if(!mIsDownloadMode || page.getMusic() == null || page.getMusic().equals("")) {
				continue;
			}
			if(!isRelativeName(page.getMusic())) {
				mCaller.systemFileDownloaded(true);
				continue;
			}
			
			// Page music is always stored under the system cache path, like sound links.
			String outFilePath = mStorage.getCacheSystemPath(page.getMusic());
			HttpGet httpGet = new HttpGet(new StringBuilder().append(mBookUrl).append("system").append("/").append(page.getMusic()).append(mAuthorString).toString());
			
            try {	   	
                   HttpResponse response = httpClient.execute(httpGet);  		
                   if (404 == response.getStatusLine().getStatusCode()) {
                	   Log.e("SystemFileDownloadTask", "File Not Found!");

					   mCaller.systemFileDownloaded(true); // 404でスキップ
					   response.getEntity().consumeContent();
					   continue;
                   }
                   //ローカルファイルが存在する場合
                   if (FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
                	   //次のダウンロードへ
                	   mCaller.systemFileDownloaded(true);
					   response.getEntity().consumeContent();
					   continue;
					//ローカルファイルとダウンロードファイルのサイズが違う場合
                   }else if (response.getStatusLine().getStatusCode() == 200 && FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != new File(FileCache.replaceSystemFileName(outFilePath)).length()){  
                	   //ローカルファイルを削除する
                	   deleteFile(outFilePath);
                   }  
                   if (response.getStatusLine().getStatusCode() == 200) {
                       InputStream in = response.getEntity().getContent();
                       Log.e("pagemusicdowndloadtask", "outFilePath : " + outFilePath);
                       
                       // ダウンロードしたファイルを保存する
                       FileCache.saveInputStream(outFilePath, in, mKey, mIsDrm);  
                       
                       in.close();
                       
                       //ダウンロードが終了したことを呼び出し元に伝える
                       mCaller.systemFileDownloaded(true);
                   }
            } catch (ClientProtocolException e) {
            		Log.e("error", e.getMessage());
                    return false;
            } catch (IOException e) {
                    Log.e("error", e.getMessage());
  	                return false;	
            }
		}
		pages.clear();
		
		ArrayList<Page> moviePages = null;
		PagesXMLParser moviePagesXMLParser = new PagesXMLParser();
		
		// A second, separate parse of the same pages file supplies the Page objects that may be
		// updated and written to PageModel below.
		moviePages = moviePagesXMLParser.parse(mPagesFilePath, mKey, mIsDrm);
		
		httpClient = new DefaultHttpClient();
		for (Page page:moviePages) {
			//途中でキャンセル
			if(mIsStop == true) {
				return false;
			}
			//ダウンロードモードでない場合、または動画ファイルが無い場合はスキップ
			if(!mIsDownloadMode || page.getMovie() == null || page.getMovie().equals("")) {
				continue;
			}
			if(!isRelativeName(page.getMovie())) {
				mCaller.systemFileDownloaded(true);
				continue;
			}
			
			// Movies go under this book's movie path, keyed by book id and csid.
			String outFilePath = mStorage.getCacheMoviePath(mBookId, mBookCsid, page.getMovie());
			HttpGet httpGet = new HttpGet(new StringBuilder().append(mBookUrl).append("system").append("/").append(page.getMovie()).append(mAuthorString).toString());
			
            try {	   	
                   HttpResponse response = httpClient.execute(httpGet);  		
                   if (404 == response.getStatusLine().getStatusCode()) {
                	   Log.e("SystemFileDownloadTask", "File Not Found!");

					   mCaller.systemFileDownloaded(true); // 404でスキップ
					   response.getEntity().consumeContent();
					   continue;
                   }
                   //ローカルファイルが存在する場合
                   if (FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
                	   //次のダウンロードへ
                	   mCaller.systemFileDownloaded(true);
					   response.getEntity().consumeContent();
					   continue;
					//ローカルファイルとダウンロードファイルのサイズが違う場合
                   }else if (response.getStatusLine().getStatusCode() == 200 && FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != new File(FileCache.replaceSystemFileName(outFilePath)).length()){  
                	   //ローカルファイルを削除する
                	   deleteFile(outFilePath);
                   }
                   //ページ情報に動画のダウンロード状態とサイズを記録する
                   if (mContext != null) {
                	   PageModel pageModel = PageModel.getInstance(mContext);
                	   page.setBookID(mBookId);
                	   page.setDownloadVideo(true);
                	   page.setMovieSize("" + response.getEntity().getContentLength());
                	   pageModel.insertOrUpdatePage(page);
                	   pageModel.close();
                   }
                   if (response.getStatusLine().getStatusCode() == 200) {
                       InputStream in = response.getEntity().getContent();
                       
                       // ダウンロードした動画を保存する
                       FileCache.saveVideoInputStream(this, outFilePath, in, mKey, mIsDrm);  
                       
                       in.close();
                       
                       //ダウンロードが終了したことを呼び出し元に伝える
                       mCaller.systemFileDownloaded(true);
                   }
            } catch (ClientProtocolException e) {
            		Log.e("error", e.getMessage());
                    return false;
            } catch (IOException e) {
                    Log.e("error", e.getMessage());
  	                return false;	
            }
		}
		moviePages.clear();
		//最初のhtml5の存在の確認
		if(isExistHtml5()) {
			// The file list is fetched only when some link has kind 8. Its failure or cancel ends
			// this method with false too.
			ArrayList<FileList> fileListlinks = null;
			
			FileListXMLParser fileListXMLParser = new FileListXMLParser();
			fileListlinks = fileListXMLParser.parse(mFileListFilePath, mKey, mIsDrm);
			if(!downLoadFileListFile(fileListlinks)) {
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * Accepts null, and rejects a name only if a segment between "/" or "\" is exactly "..". For
	 * example, "a/../b.mp3" is rejected, while "a..b.mp3" and "x/y.mp3" pass.
	 */
	private static boolean isRelativeName(String name) {
		if (name == null) {
			return true;
		}
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The boolean that File.delete returns is ignored; a failed delete goes unnoticed unless it
	 * throws, and then it is only logged.
	 */
	public void deleteFile(String outFilePath) {
		try {
			File deleteFile = new File(outFilePath);
			deleteFile.delete();
		}catch(Exception e) {
			Log.e("SystemFileDownloadTask deleteFile", e.getMessage());
		}
		
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// The execute arguments are ignored; everything comes from the constructor fields.
		return downloadSystemFiles();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// This final callback carries the overall result and is delivered after any per-item true
		// calls from the background thread.
		mCaller.systemFileDownloaded(result);
	}
	/**
	 * ダウンロード停止フラグ
	 */
	public void setIsStop(boolean stop) {
		// Stopping ends the current phase at its next item, and the task finishes with false; it
		// does not cancel the AsyncTask itself.
		this.mIsStop = stop;
	}
	public boolean ismIsStop() {
		return mIsStop;
	}
	
	/****
	 * （ローカルhtml5）
	 * fileListに記載されたファイルをダウンロードして保存する
	 * @param fileListlinks
	 * @return 成否
	 */
	public Boolean downLoadFileListFile(ArrayList<FileList> fileListlinks) {		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The save folder carries over between entries: an entry with an empty folder name uses
		// the last non-empty folder's path, and it starts as "".
		String htmlPath ="";
		for(FileList fileList:fileListlinks) {
			// Entries whose folder or file name has a ".." segment are skipped with no callback,
			// before the folder path is updated.
			if(!isRelativeName(fileList.getFoldername()) || !isRelativeName(fileList.getFile())) {
				continue;
			}
			//フォルダ名がある場合は保存先のhtml5パスを更新する
			if(fileList.getFoldername() != null && !fileList.getFoldername().equals("")) {
				htmlPath = mStorage.getCacheLocalHtml5Path(mBookId, mBookCsid, fileList.getFoldername());
			}
			//途中でキャンセル
			if(mIsStop == true) {
				return false;
			}
			//ダウンロードモードでない場合、またはファイル名が無い場合はスキップ
			if(!mIsDownloadMode || fileList.getFile() == null || fileList.getFile().equals("")) {
				continue;
			}
			//htmlPathとfileForDownloadFileListから作成したパスを保存
			String outFilePath = createFilePath(htmlPath,fileList.getFile());
			// The URL always uses this entry's own folder name, even when the save path came from
			// an earlier entry.
			String httpPath = new StringBuilder().append(mBookUrl).append("system").append("/").append(fileList.getFoldername())
					.append("/").append(fileList.getFile()).append(mAuthorString).toString();
			
			HttpGet httpGet = new HttpGet(httpPath);
			
			try {	   	
			HttpResponse response = httpClient.execute(httpGet);  		
			if (404 == response.getStatusLine().getStatusCode()) {
				Log.e("SystemFileDownloadTask", "File Not Found!");
				
				mCaller.systemFileDownloaded(true); // 404でスキップ
				response.getEntity().consumeContent();
				continue;
			}
			//ローカルファイルが存在する場合
			if (FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
				//次のダウンロードへ
				mCaller.systemFileDownloaded(true);
				response.getEntity().consumeContent();
				continue;
				//ローカルファイルとダウンロードファイルのサイズが違う場合
			}else if (response.getStatusLine().getStatusCode() == 200 && FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != new File(FileCache.replaceSystemFileName(outFilePath)).length()){
				//ローカルファイルを削除する
				deleteFile(outFilePath);
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream in = response.getEntity().getContent();
				Log.e("fileListdowndloadtask", "outFilePath : " + outFilePath);
				
				// ダウンロードしたファイルを保存する
				FileCache.saveInputStreamForLocalHtml5(outFilePath, in, mKey, false);
				in.close();
				
				//ダウンロードが終了したことを呼び出し元に伝える
				mCaller.systemFileDownloaded(true);
			}
		} catch (ClientProtocolException e) {
			Log.e("error", e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e("error", e.getMessage());
			return false;
		}
	}
	// Reached only when no stop or network error happened; 404s and skipped entries still end in
	// true.
	fileListlinks.clear();
	return true;
}
	
	/***
	 * （ローカルhtml5）
	 * 種別8のリンクの存在識別
	 * @return 存在フラグ
	 */
	public Boolean isExistHtml5() {
		ArrayList<PageLink> pageLinks = null;
		
		PageLinkXMLParser pageLinkXMLParser = new PageLinkXMLParser();
		pageLinks = pageLinkXMLParser.parse(mPageLinkFilePath, mKey, mIsDrm);
		//pageLinksにデータが存在した場合
		if (pageLinks.size() > 0) {
			for (PageLink pageLink:pageLinks) {				
				if(pageLink.getKind() == AppConstants.LINK_LOCAL_HTML5) {
					return true;
				}
			}
		}
		/**
		 * pagelink.xmlが存在しない場合は、旧フォーマットに対応したlink.xmlを使う
		 */
		else {
			ArrayList<Link> links = null;		
			LinkXMLParser linkXMLParser = new LinkXMLParser();
			
			links = linkXMLParser.parse(mLinkFilePath, mKey, mIsDrm);
			
			for (Link link:links) {
				if(link.getKind() == AppConstants.LINK_LOCAL_HTML5) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * （ローカルhtml5）
	 * htmlPathとfileForDownloadFileListから保存パスを作成
	 * @param mHtmlPath
	 * @param fileListPath
	 * @return outFilePath
	 */
	
	public String createFilePath(String mHtmlPath, String fileListPath) {
		// With base H and "css/img/a.png", the loop runs twice. It passes "H/css" to
		// getCacheLocalHtml5OtherFilePath, then that result plus "/img"; a name without "/" skips
		// the loop.
		if(fileListPath.contains("/")) {
			int filelistSize = fileListPath.split("/").length;
			String htmlPath = mHtmlPath;
			for(int i = 0; i < filelistSize-1; i++) {
				htmlPath = new StringBuilder().append(htmlPath).append("/").append(fileListPath.split("/")[i]).toString();
				htmlPath = mStorage.getCacheLocalHtml5OtherFilePath(htmlPath);
			}
		}
		// The returned path is built from the original base and the full list path, so the example
		// above returns "H/css/img/a.png".
		String outFilePath = new StringBuilder().append(mHtmlPath).append("/").append(fileListPath).toString();
		
		return outFilePath;
	}
	

}
