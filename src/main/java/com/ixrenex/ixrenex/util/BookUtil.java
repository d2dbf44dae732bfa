/*
 * Static helpers for a book's local cache and its dialogs. reloadBook finds the history entry for
 * a book id and compares its stored author query string, URL and xmlkey with the current ones.
 * When the contents changed it wipes the book's two cache directories through
 * deleteCacheFileOfBook and reports what happened in a BookReloadResult. initAuthorString builds
 * the query string that reloadBook appends after ibook.xml and checks for "sample=".
 * checkContentsResult posts an id, password and device name to a server and returns the response
 * body, and the other methods build and show AlertDialogs with listeners from the caller.
 */
package com.ixrenex.ixrenex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BookUtil {

	/***
	 * ibook.xmlのリロード処理を行います。
	 * @param context
	 * @param storage
	 * @param url
	 * @param bookId
	 * @param bookCsid
	 * @param authorString
	 * @param path
	 * @param key
	 * @return 結果
	 */
	public static BookReloadResult reloadBook(Context context, Storage storage, String url, String bookId, int bookCsid, String authorString, String path, String key) {
		
		// All flags start false, so a path that sets none of them, including a missing history
		// entry, returns all false.
		BookReloadResult result = new BookReloadResult();
		HistoryBookModel historyBookModel = HistoryBookModel.getInstance(context);
		ArrayList<HistoryBook> historyBooks = historyBookModel.getHistoryBooks();
		HistoryBook historyBook = null;
		// Scans every entry without stopping, so if the id appears more than once the last match
		// wins. After the scan, reload handling runs only for a found entry, and it is skipped
		// when both author strings are non-empty, the stored one lacks "sample=" and the new one
		// has it: a full book reopened as a sample returns all flags false.
		for (int i = 0; i < historyBooks.size(); i++) {
			if (historyBooks.get(i).getId().equals(bookId)) {
				historyBook = historyBooks.get(i);
			}
		}
		
         // sampleにチェックを入れる
		if (historyBook != null &&
		(historyBook.getAuthorString() == null ||
		historyBook.getAuthorString().equals("") ||
		authorString == null ||
		authorString.equals("") ||
		historyBook.getAuthorString().contains("sample=") == true ||
		authorString.contains("sample=") == false)) {
		    
		    // sampleから通常版になった場合
		    if (historyBook.getAuthorString() != null &&
		    		!historyBook.getAuthorString().equals("") &&
		    		authorString != null &&
		    		!authorString.equals("") &&
		    		historyBook.getAuthorString().contains("sample=") == true &&
		    		authorString.contains("sample=") == false) {
		        
		            // Reached when the stored string has "sample=" and the new non-empty one does
		            // not, e.g. stored "?bookprm=a&sample=1" and new "?bookprm=a"; the whole cache
		            // is dropped so the full edition is loaded fresh.
		            BookUtil.deleteCacheFileOfBook(storage, bookId, bookCsid);
		            result.setSampleBookReloaded(true);
		        
		    // 以下通常の改訂処理
		    } else {
                // Skips all checks when the xml at path is absent but a copy exists at the retry
                // cache path and the entry is in download mode; nothing is deleted.
                if (FileCache.isExists(path) == false &&	//ファイルなし
                    FileCache.isExists(storage.getCachePathRetry(bookId, bookCsid, AppConstants.XML_NAME_BOOK)) == true &&	
                    historyBook.isHavingDownloadMode() == true) {	//ダウンロードモードの場合
                    result.setContentsReloaded(false);
                
                } else {
                
                    // With no xml at path the book counts as new, so its cache directories are
                    // cleared before use.
                    if (FileCache.isExists(path) == false) {	//新刊の場合
                    
                        BookUtil.deleteCacheFileOfBook(storage, bookId, bookCsid);
                        result.setContentsReloaded(true);
                    
                    } else {
                    
                        //更新されているか判定するためにibook.xmlを取得して１つ前と比較する
                        BookXMLParser parser = new BookXMLParser();
                        // Parses the xml saved now with the entry's DRM flag; the list must hold
                        // at least one Book, since only the first is read.
                        ArrayList<Book> books = parser.parse(path, key, historyBook.isDrm());
                        Book book = books.get(0);
                        
                        //ibook.xmlがリアルタイムかどうか ダウンロード用の場合は改訂チェックしない
                        if (book.isDownloadOnly() == false) {
                            // Set before the xml is fetched again, so it stays true even when the
                            // save below fails and the method returns early with contentsReloaded
                            // false.
                            result.setIBookXMLReloaded(true);
                            //ibook.xmlを再取得し、改訂されていた場合はキャッシュを削除する
                            // The old file is moved aside, not deleted, until the new one is saved.
                            // If the save fails it is put back, so the next call does not take the
                            // book for a new one and wipe its cache.
                            File oldFile = new File(path + ".old");
                            new File(path).renameTo(oldFile);
                            try {
                                // Fetches from url + "ibook.xml" + authorString, e.g. a base url
                                // followed by ibook.xml?bookprm=a, and saves to path with the key
                                // and DRM flag; a false return and an exception are both treated
                                // as failure.
                                if (!FileCache.saveXMLFile(path, url + "ibook.xml" + authorString, key, historyBook.isDrm())) {
                                    oldFile.renameTo(new File(path));
                                    return result;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                oldFile.renameTo(new File(path));
                                return result;
                            }
                            // The backup is removed only after a successful save.
                            Util.deleteFile(oldFile);
                            
                            //書籍URLが変わっていた場合
                            if (!historyBook.getBookUrl().equals(url)) {
                                // The entry's stored URL is compared with the url argument, and a
                                // change clears the whole cache without comparing keys.
                                BookUtil.deleteCacheFileOfBook(storage, bookId, bookCsid);
                                result.setContentsReloaded(true);
                            } else {
                                // Parses the newly saved xml so its xmlkey can be compared with
                                // the one kept in history; a different key marks a revised book
                                // and clears the cache, while an equal key leaves contentsReloaded
                                // false.
                                parser = new BookXMLParser();
                                books = parser.parse(path, key, historyBook.isDrm());
                                Book book2 = books.get(0);
                                
                                //xmlkeyが一致しない場合
                                if (!historyBook.getXmlkey().equals(book2.getXmlkey())) {
                                    BookUtil.deleteCacheFileOfBook(storage, bookId, bookCsid);
                                    result.setContentsReloaded(true);
                                }
                            }
                        }
                    }
                }
            }
		}
		
		return result;
	}
	
	/**
	 * Shows a dialog with only an OK button; the callback fires only on OK, and cancelling with
	 * back just dismisses it because no cancel listener is set.
	 */
	public static void showReloadConfirmDialog(final Context context, final BookReloadConfirmable confirmable) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_reload);
		alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmable.BookReloadConfirmed();
			}
		});
		
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * 書籍が削除されている時に表示するダイアログを表示します。
	 * 
	 * @param context
	 * @param positiveListener はいボタンのリスナー
	 * @param negativeListener いいえボタンのリスナー
	 * @param cancelListener キャンセルのリスナー
	 */
	public static void showDeletedFileDialog(final Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener) {
		// Yes and No go to the two click listeners, while a cancel, allowed by setCancelable,
		// reaches only cancelListener.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(R.string.outer_alert_book_deleted_dialog_message);
		alertDialogBuilder.setPositiveButton(AppInfo.getString("util_yes"), positiveListener);
		alertDialogBuilder.setNegativeButton(AppInfo.getString("util_no"), negativeListener);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * 書籍データが見つからない時に表示されるアラートを表示
	 * 
	 * @param context
	 * @param responseListener リスナー
	 * @param cancelListener キャンセルリスナー
	 */
	public static void showDownloadFileNotFoundDialog(final Context context, DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener) {
		// Has a single OK button; a cancel reaches cancelListener rather than responseListener, so
		// a caller that wants one outcome for both must pass both.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(R.string.outer_alert_bookdata_not_found);
		alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), responseListener);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}	
	
	/***
	 * 本棚から書籍削除するときにキャッシュを削除します。指定したファイルは残します。
	 * @param storage 
	 * @param bookId
	 * @param bookCsid
	 */
	public static void deleteCacheFileOfBookFromBookShelf(Storage storage, String bookId, int bookCsid) {
		// Handles the storage's card cache dir and body cache dir alike; the arrays give the file
		// names to keep in each, the cover image and the xml metadata files.
		File sdCacheDir = new File(storage.getSDCardCacheDir(bookId, bookCsid));
		File bodyCacheDir = new File(storage.getBodyCacheDir(bookId, bookCsid));
		Util.deleteFileDistinctSpecifiedFiles(sdCacheDir, new String[]{"cover.png", "ibook.xml", "ibook_hd.xml",
																	   "link.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml"});
		Util.deleteFileDistinctSpecifiedFiles(bodyCacheDir, new String[]{"cover.png", "ibook.xml", "ibook_hd.xml",
																	    "link.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml"});
	}
	
	/***
	 * 書籍のキャッシュを削除します。
	 * @param storage 
	 * @param bookId
	 * @param bookCsid
	 */
	public static void deleteCacheFileOfBook(Storage storage, String bookId, int bookCsid) {
		// Removes both cache directories for the book, whichever one the Storage uses now;
		// reloadBook drops old contents this way.
		File deleteCacheDir = new File(storage.getSDCardCacheDir(bookId, bookCsid));
		File deleteBodyCacheDir = new File(storage.getBodyCacheDir(bookId, bookCsid));
		Util.deleteFile(deleteCacheDir);
		Util.deleteFile(deleteBodyCacheDir);
	}
	
	/**
	 * Same layout as the not-found dialog: one OK button to responseListener, with a cancel going
	 * to cancelListener.
	 */
	public static void showAddBookDialog(final Context context, DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(R.string.outer_alert_book_add_dialog_message);
		alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), responseListener);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Contents情報の取得
	 * @param bId
	 * @param pwd
	 * @param device
	 * @param registLoginUrl
	 * @return 取得文字列
	 * @throws IOException
	 */
	public static String checkContentsResult(String bId, String pwd, String device, String registLoginUrl) throws IOException {
		// Stays empty unless the server answers with status 200.
		String result = "";
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		
        //送信パラメータのリスト作成
        nvps.add(new BasicNameValuePair("Contents_ID", bId));    
        nvps.add(new BasicNameValuePair("Contents_PWD", pwd));
        nvps.add(new BasicNameValuePair("Contents_Device", device));
        
		//リクエストと送信データ作成
        HttpPost httpPost = new HttpPost(registLoginUrl);
        // The three fields are sent as a form-encoded body in UTF-8.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        
        //Response取得
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //受け取ったデータをStringに変換する
                InputStream in = response.getEntity().getContent();
                // The response is decoded with the platform default charset, not the UTF-8 used
                // for the request.
                InputStreamReader istream = new InputStreamReader(in);
                BufferedReader bufferedReader  = new BufferedReader(istream);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while((line = bufferedReader.readLine()) != null){
                    // readLine strips line breaks and none are added back, so a body of "ok\nyes"
                    // is returned as "okyes".
                    stringBuilder.append(line);
                }
                result = stringBuilder.toString();
                in.close();
            }
        } finally {
            // Releases the connection whatever the status, also after a read error.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
	}
	
	/**
	 * Builds a query string from up to three URI parameters, always in the order bookprm, authprm,
	 * sample. For example, a URI with sample=1 and bookprm=x gives "?bookprm=x&sample=1", and with
	 * none of them present it returns an empty string.
	 */
	public static String initAuthorString(Uri uri) {
		ArrayList<String> authorParamList = new ArrayList<String>();
		if (uri.getQueryParameter("bookprm") != null) {
			authorParamList.add("bookprm=" + uri.getQueryParameter("bookprm"));
		}
		if (uri.getQueryParameter("authprm") != null) {
			authorParamList.add("authprm=" + uri.getQueryParameter("authprm"));
		}
		// A sample parameter that is present but empty still yields "sample=", which reloadBook's
		// contains check counts as a sample.
		if (uri.getQueryParameter("sample") != null) {
			authorParamList.add("sample=" + uri.getQueryParameter("sample"));
		}
		String authorString = "";
		if (authorParamList.size() > 0) {
			authorString = "?";
			for (Iterator<String> it = authorParamList.iterator(); it.hasNext();){
			    String authorParam = it.next();
			    authorString += authorParam;
			    // The separator goes only between parameters, never after the last one.
			    if(it.hasNext() == true) {
			    	authorString += "&";
			    }
			}
		}
		return authorString;
	}
}
