/*
 * Authenticates a book ID and password against a server chosen by region, downloads and caches the
 * book's XML metadata and cover, records the book in the local history and bookshelf store, and
 * returns a result code telling the calling screen whether the book was added, was already
 * present, or was reloaded. onCreate reads the launch extras and restores the last typed
 * credentials. onStart calls sendAuthRequest automatically when the isDirect extra is set.
 * sendAuthRequest resolves the book ID and storage location on the UI thread, then does network
 * and file work on a background thread that reports failures through dialogs posted to a
 * main-looper Handler. Several fields are static, so credentials, the stopped flag and the storage
 * object outlive a single instance of the screen.
 */
package com.ixrenex.ixrenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.ixrenex.ixrenex.activity.bookshelf.BookShelfActivity;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.util.BookReloadConfirmable;
import com.ixrenex.ixrenex.util.BookReloadResult;
import com.ixrenex.ixrenex.util.BookUtil;
import com.ixrenex.ixrenex.util.StorageUtil;
import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the reload-confirmation callback through BookReloadConfirmable and the system-file
 * download callback, which does nothing here.
 */
public class BookRegisterActivity extends ActiBookBaseActivity implements
		BookReloadConfirmable, SystemFileDownloadable {

	/**
	 * Registration-count endpoints used by registBookCount, picked by mBookCsid; any csid other
	 * than the four known constants falls back to the first one.
	 */
	private static final String REGIST_BOOK_URL_JAPAN = "http://www.ebook-portal.example/src/bookdownload.php";
	private static final String REGIST_BOOK_URL_TAIWAN = "http://tw.ebook-portal.example/src/bookdownload.php";
	private static final String REGIST_BOOK_URL_SINGAPORE = "http://en.ebook-portal.example/src/bookdownload.php";
	private static final String REGIST_BOOK_URL_CHINA = "http://cn.ebook-portal.example/src/bookdownload.php";

	/**
	 * Authentication endpoints passed to BookUtil.checkContentsResult, picked by the same csid
	 * switch, with the same fallback, as the registration endpoints.
	 */
	private final String LOGIN_URL_JAPAN = "http://auth.vendor-cloud.example/src/authentication.php?Contents_UserID=sampleshop";
	private final String LOGIN_URL_TAIWAN = "http://tw.ebook-portal.example/src/authentication.php";
	private final String LOGIN_URL_SINGAPORE = "http://en.ebook-portal.example/src/authentication.php";
	private final String LOGIN_URL_CHINA = "http://cn.ebook-portal.example/src/authentication.php";
	/**
	 * Options-menu item IDs compared in onOptionsItemSelected.
	 */
	private static final int MENU_REGISTRY = 1;
	private static final int MENU_HISTORY = 2;
	private static final int MENU_CONFIG = 3;

	/**
	 * Page-turn style for the viewer. It is static, is refreshed from the SP_IS_RICH preference
	 * (default true) on every auth run, and transitionToViewer maps it to style 1 or 2.
	 */
	private static boolean mIsRich = true;

	/**
	 * Starts from the EXTRA_BOOK_CSID extra. When the launch came from a URL, a matching history
	 * record's csid can replace it.
	 */
	private int mBookCsid;
	private Book mBook;	
	/**
	 * Static. It is set from the trimmed login ID and may then be replaced by a history record's
	 * ID or by a newly issued URL-direct ID before any network call.
	 */
	private static String mBookId;
	/**
	 * Base URL of the book's files, to which every file name is appended directly, so it has to
	 * end with a separator. After a successful login it becomes the server's response string.
	 */
	private String mBookUrl;
	/**
	 * Decides whether cached files are written and parsed with mKey as the key. It defaults to
	 * true when no history record exists.
	 */
	private boolean mIsDrm;

	Button rButton = null;

	Button sButton = null;
	/**
	 * Page to open, -1 when the extra is absent. It is only forwarded in result intents.
	 */
	private int mPageNo = -1;
	private String mSearchWord = "";
	LayoutInflater inflater = null;
	View layout = null;
	/**
	 * Set for bundled-contents books. These skip the login, the history URL matching and the book
	 * reload, and the incoming intent is kept as the result carrier.
	 */
	private Boolean mIsContentsBook = false;
	/**
	 * Holds the launching intent until a success path replaces it with a fresh result intent.
	 * Contents-book paths keep the incoming intent, so its own extras go back with the book ID
	 * added.
	 */
	private Intent intent = null;
	private String mAuthorString;
	/**
	 * Parsed entries of ibook.xml; only the first element is used.
	 */
	private ArrayList<Book> mBooks;
	/**
	 * Static spread flag. It keeps its previous value when no history record exists for the book.
	 */
	private static boolean mIsSpread = true;
	private String mUserID;
	private String mUserGroupID;
	/**
	 * Device identifier used as the key for every cached save, parse and copy. Files written under
	 * a different key cannot be read back with it.
	 */
	String mKey;

	/**
	 * Volatile because the worker thread reads it to decide whether to post dialogs after onStop
	 * has run on the UI thread.
	 */
	private volatile static boolean mIsStopped = false;
	/**
	 * Auto-login mode. It makes onStart call sendAuthRequest and makes closing a dialog finish the
	 * screen. onStop clears it, so a restart of the same instance does not log in again.
	 */
	private static boolean mIsDirect = false;
	/**
	 * True only when isDirect was set and a URL extra was present. This skips the server login and
	 * matches history records by book URL instead of by ID.
	 */
	private static boolean mIsUrlDirect = false;

	private static final boolean NONE_ALERT_FLAG = true;

	/**
	 * Bound to the main looper so that the worker thread can post dialogs and onResume can post
	 * the menu-opening runnable onto the UI thread.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static cache-location object. It is rebuilt whenever mBookId or mBookCsid changes, because
	 * every get*FilePath helper resolves against it.
	 */
	private static Storage mStorage;
	Thread mShowDialogThread;

	/**
	 * Last typed credentials, kept in static fields for the life of the process and put back into
	 * empty fields when not in direct mode.
	 */
	private static String mPreInputLoginid = "";
	private static String mPreInputPassword = "";

	private SharedPreferences mSharedPreferences;
	TextView loginidText;
	TextView passwordText;

	/**
	 * Device code sent with the login request.
	 */
	private static final String ANDROID_DEVICE = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Fetched once here; each download, parse and file copy below is keyed with this value.
		mKey = Util.getDeviceId(this);

		setContentView(R.layout.regist);

		intent = this.getIntent();

		mIsUrlDirect = false;
		// The URL extra is honoured only in direct mode. A direct launch without it still logs in
		// with the ID and password extras.
		mIsDirect = intent.getBooleanExtra("isDirect", false);
		mIsContentsBook = intent.getBooleanExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, false);

		if (mIsDirect) {
			mBookUrl = intent.getStringExtra(AppConstants.EXTRA_URL);

			if (mBookUrl != null) {
				mIsUrlDirect = true;
			}
		}

		// Contents books read their URL from a different extra, which overrides any direct-mode
		// URL read above.
		if (mIsContentsBook) {
			mBookUrl = intent.getStringExtra(AppConstants.EXTRA_BOOK_URL);
		}

		mBookCsid = intent.getIntExtra(AppConstants.EXTRA_BOOK_CSID, AppConstants.DEFAULT_CSID);
		mAuthorString = intent.getStringExtra("authorString");
		if (mAuthorString == null) {
			mAuthorString = "";
		}
		mUserID = intent.getStringExtra(AppConstants.EXTRA_USER_ID);
		mUserGroupID = intent.getStringExtra(AppConstants.EXTRA_USERGROUP_ID);

		loginidText = (TextView) findViewById(R.id.ContentId);
		passwordText = (TextView) findViewById(R.id.Password);

		loginidText.setText(intent.getStringExtra("id"));
		passwordText.setText(intent.getStringExtra(AppConstants.EXTRA_BOOK_PASS));

		// 開いた時のページを指定する
		mPageNo = intent.getIntExtra(AppConstants.EXTRA_PAGE_NO, -1);
		mSearchWord = intent.getStringExtra(AppConstants.EXTRA_SEARCH_KEYWORD);

		// 直接ログイン以外の場合のみ、前回利用時の入力値を復元
		if (!mIsDirect) {
			// Restores the saved credentials only when no ID came in the intent, so an explicit ID
			// extra is never overwritten.
			if (loginidText.getText().toString().equals("")) {
				loginidText.setText(mPreInputLoginid);
				passwordText.setText(mPreInputPassword);
			}
		}

		inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		// Initial storage is keyed by the book-path extra. sendAuthRequest replaces it with
		// storage keyed by the book ID.
		mStorage = StorageUtil.getStorageInstance(this,
				intent.getStringExtra(AppConstants.EXTRA_BOOK_PATH), mBookCsid);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Reset on every start so that dialogs can be posted again after a stop and start.
		mIsStopped = false;

		// Rebuilt from the book-path extra. When sendAuthRequest runs, it rebuilds the storage
		// from the book ID before using it.
		mStorage = StorageUtil.getStorageInstance(this,
				getIntent().getStringExtra(AppConstants.EXTRA_BOOK_PATH), mBookCsid);

		// A direct launch hides the form behind the stand-by view and authenticates at once with
		// the values the intent put into the fields.
		if (mIsDirect) {

			showStandByImage();
			sendAuthRequest();

		}

		// Repeats the onCreate restore, because an earlier attempt may have updated the static
		// credentials since the screen was created.
		if (!mIsDirect) {
			if (loginidText.getText().toString().equals("")) {
				loginidText.setText(mPreInputLoginid);
				passwordText.setText(mPreInputPassword);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden while the options panel is opened below.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 100ミリ秒待ってからオプションメニューを開く
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Opens the options panel as if MENU had been pressed, so that the items handled
				// in onOptionsItemSelected appear without user action. The post runs after
				// onResume returns.
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			}
		}, 100);
	}

	public void onClick(View v) {

	}

	/**
	 * Swaps the input form for the stand-by layout. No code in this class shows the form again, so
	 * a direct launch stays on the stand-by view until the screen finishes.
	 */
	public void showStandByImage() {
		((LinearLayout) findViewById(R.id.regist_linear02))
				.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.stand_by_layout))
				.setVisibility(View.VISIBLE);

	}

	/**
	 * Runs on the UI thread up to the thread start: it normalises the credentials and resolves
	 * mBookId and mStorage from the history store. The worker then logs in (ID and password mode
	 * only), downloads ibook.xml and the companion files into mStorage, and ends with
	 * RESULT_BOOK_ADD_DIALOG for a new or newly shelved book, RESULT_BOOK_ADDED_DIALOG for a book
	 * already on the shelf, or RESULT_BOOK_RELOAD_DIALOG when content or a sample was reloaded.
	 */
	public void sendAuthRequest() {

		final String loginid_string = loginidText.getText().toString().trim();
		final String password_string = passwordText.getText().toString().trim();

		// Writes the trimmed values back. The worker thread reads passwordText again, so it sends
		// the same trimmed password.
		loginidText.setText(loginid_string);
		passwordText.setText(password_string);

		mPreInputLoginid = loginid_string;
		mPreInputPassword = password_string;

		// The book ID is the trimmed login ID; for example, the input "  AB12 " becomes "AB12".
		mBookId = loginidText.getText().toString();

		mStorage = StorageUtil.getStorageInstance(this, mBookId, mBookCsid);
		
		boolean bolUrlDirectBookid = false;
		final HistoryBookModel historyBookModel = HistoryBookModel
				.getInstance(this);
		ArrayList<HistoryBook> historyBooks = historyBookModel.getHistoryBooks();

		// Matches only in URL-direct mode. In the other modes the loop passes without effect, and
		// contents books break out at once.
		for (int i = 0; i < historyBooks.size(); i++) {

			if (mIsContentsBook)
				break;

			if (mIsUrlDirect) {
				// A history record with the same book URL supplies the ID and csid, so the same
				// URL reuses its existing cache and shelf entry instead of getting a new one.
				if (historyBooks.get(i).getBookUrl().equals(mBookUrl)) {
					mBookId = historyBooks.get(i).getId();
					mBookCsid = historyBooks.get(i).getCsid();
					bolUrlDirectBookid = true;

					mStorage = StorageUtil.getStorageInstance(this, mBookId,
							mBookCsid);

					// fileがなければ、DirectBookIdもしくは
					// 既に書いてあるゲストログインBookIdから書籍ファイルコピーする。
					if (!FileCache.isExists(getBookFilePath())) {
						// When the book file is missing at the current path, checks for it through
						// getCachePathRetry with the record's ID and csid.
						if (FileCache.isExists(getBookFilePathRetry(
								historyBooks.get(i).getId(), historyBooks.get(i)
										.getCsid()))) {
							// For a book that is not on the shelf, the cached XML and cover are
							// copied into the current directory with the device key and the
							// record's DRM flag, and then the previous folder is deleted.
							if (!historyBooks.get(i).isInBookShelf()) {
								String strPreviousDir = mStorage
										.getCacheDirRetry(
												historyBooks.get(i).getId(),
												historyBooks.get(i).getCsid());
								String strCurrentDir = mStorage.getCacheDir();

								// Only these names are copied. Any other file in the previous
								// directory is lost when the folder is deleted.
								String[] strPreviousStorageFileName = {
										"cover.png", "ibook.xml", "link.xml",
										"ibook_hd.xml", "pagelink.xml",
										"icontent.xml", "pages.xml",
										"filelist.xml" };
								for (int j = 0; j < strPreviousStorageFileName.length; j++) {
									String strCopyPreviousFileName = strPreviousDir
											+ "/"
											+ strPreviousStorageFileName[j];
									String strCurrentDirFileName = strCurrentDir
											+ "/"
											+ strPreviousStorageFileName[j];
									FileCache.copyFile(
											strCopyPreviousFileName,
											strCurrentDirFileName,
											Util.getDeviceId(this),
											historyBooks.get(i).isDrm());
								}
								// 書籍フォルダを消す
								Util.deleteFile(new File(strPreviousDir));
							} else {
								// 裏のキャッシュディレクトリを変更
								Boolean isSDCard = mSharedPreferences
										.getBoolean(AppConstants.SP_IS_SD_CARD, false);
								// For a shelved book, the files are not moved; the stored SD-card
								// preference is inverted instead, and the storage is rebuilt below
								// after the change.
								mSharedPreferences.edit()
										.putBoolean(AppConstants.SP_IS_SD_CARD, !isSDCard)
										.commit();
							}
							// Rebuilt after the copy or the preference change so that later path
							// helpers resolve to the new location.
							mStorage = StorageUtil.getStorageInstance(this,
									historyBooks.get(i).getId(), historyBooks
											.get(i).getCsid());
						}
					}
				}
			}
		}

		// 新URLダイレクトの場合は、他と区別する為、新しいBookIdを振る
		if (mIsUrlDirect && !bolUrlDirectBookid && !mIsContentsBook) {
			// Issues a fresh ID and deletes any cache already stored under it, so leftover files
			// under that ID are not read as this book's.
			mBookId = historyBookModel.getNewUrlDirectBookId();
			BookUtil.deleteCacheFileOfBook(mStorage, mBookId, mBookCsid);
			mStorage = StorageUtil.getStorageInstance(this, mBookId, mBookCsid);
		}

		// Captured for use as the Context inside the worker thread.
		final BookRegisterActivity activity = this;

		// 認証・書籍取得は別スレッドで行う
		new Thread(new Runnable() {
			public void run() {
				BookReloadResult bookReloadResult = new BookReloadResult();

				// The server login happens only for ID and password entry. URL-direct and contents
				// books already carry mBookUrl.
				if(!mIsUrlDirect && !mIsContentsBook){
					String registResult = "";	
					try {
						String loginUrl = "";
						switch (mBookCsid) {
						case AppConstants.Japan:
							loginUrl = LOGIN_URL_JAPAN;
							break;
						case AppConstants.Taiwan:
							loginUrl = LOGIN_URL_TAIWAN;
							break;
						case AppConstants.Singapore:
							loginUrl = LOGIN_URL_SINGAPORE;
							break;
						case AppConstants.China:
							loginUrl = LOGIN_URL_CHINA;
							break;
						default:
							loginUrl = LOGIN_URL_JAPAN;
							break;
						}							
						// A result of "0" means the credentials were rejected. Any other result is
						// used as the book's base URL.
						registResult = BookUtil.checkContentsResult(mBookId,
								passwordText.getText().toString(),
								ANDROID_DEVICE, loginUrl);
					} catch (IOException e1) {
						// ローカルの登録情報があれば、そのまま本棚ページ移行
						HistoryBookModel historyBookModel = HistoryBookModel
								.getInstance(activity);
						HistoryBook historyBook = historyBookModel
								.getHistoryBookByBookId(mBookId, mBookCsid);
						// ローカル登録済みの場合はリダイレクト
						if (historyBook != null && historyBook.isInBookShelf()) {
							Intent intent = new Intent();
							intent.putExtra(AppConstants.EXTRA_BOOK_URL, mBookUrl);
							intent.putExtra(AppConstants.EXTRA_BOOK_ID, mBookId);
							intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mBookCsid);
							intent.putExtra(AppConstants.EXTRA_USER_ID, mUserID);
							intent.putExtra(AppConstants.EXTRA_USERGROUP_ID, mUserGroupID);
							intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mAuthorString);
							intent.putExtra(AppConstants.EXTRA_PAGE_NO, mPageNo);
							intent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, mSearchWord);

							// 	ログイン画面側で本棚にリダイレクトするリザルトコード返却
							setResult(AppConstants.RESULT_BOOK_ADDED_DIALOG, intent);
							finish();
							return;
						}
						showServerRequestFailureDialog();
						return;
					}
			
					// A "0" result ends with the generic alert and sets no result.
					if (registResult.equals("0")) {
						showAlertDialog();
						return;
					} else {
						mBookUrl = registResult;
						// ブックシェルフのみに存在してまだ登録済になってないものはここで登録
						final HistoryBookModel historyBookModel = HistoryBookModel
								.getInstance(activity);
						HistoryBook historyBook = historyBookModel
								.getHistoryBookByBookId(mBookId, mBookCsid);
						// ローカル登録済みの場合は先に登録処理をスキップ
						if (historyBook == null || !historyBook.isInBookShelf()) {
							// Counts the registration on the server only for books not yet on the
							// shelf. The call's response is not read.
							registBookCount(mBookId, mBookCsid,
									passwordText.getText().toString());
						}
					}
				}

				// Re-read so that the decisions below use the record for the final mBookId and
				// mBookCsid.
				final HistoryBookModel historyBookModel = HistoryBookModel
						.getInstance(activity);
				HistoryBook historyBook = historyBookModel
						.getHistoryBookByBookId(mBookId, mBookCsid);

				// historyBookがnullの場合はキャッシュ書籍情報がない
				if (!mIsContentsBook && historyBook == null) {
					// キャッシュファイル削除
					BookUtil.deleteCacheFileOfBook(mStorage, mBookId, mBookCsid);
				}

				// Without a record, files are written as DRM. With one, the stored flag decides
				// how they are written and parsed.
				mIsDrm = (historyBook == null ? true : historyBook
						.isDrm());
				mIsRich = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(AppConstants.SP_IS_RICH, true);
				
				mIsSpread = (historyBook == null ? mIsSpread : historyBook
						.isSpread());
				// 書籍登録・書籍XMLの保存
				 try {
					// The reload and the author-string merge need a connection. The XML save below
					// is called whether or not one exists.
					if (NetworkUtil.isConnected(activity)) {
						// コンテンツ書籍以外は書籍を再読み込みする
						if (!mIsContentsBook) {
							// The flags in this result (sample reloaded, contents reloaded) choose
							// the result code at the end. Offline, both flags keep their initial
							// values.
							bookReloadResult = BookUtil.reloadBook(activity, mStorage, mBookUrl,
									mBookId, mBookCsid, mAuthorString,
									getBookFilePath(), mKey);
						}
						// 登録済みの書籍が購入版で、今回がサンプルの場合は登録済みの認証文字列を使う
						if (historyBook != null
								&& historyBook.getAuthorString() != null
								&& !historyBook.getAuthorString().equals("")
								&& mAuthorString != null
								&& !mAuthorString.equals("")
								&& !historyBook.getAuthorString().contains(
										"sample=")
								&& mAuthorString.contains("sample=")) {
							mAuthorString = historyBook.getAuthorString();
						}
					}
					// 書籍ファイルをDLし、それをもとにパースする
					boolean isBookXMLSaved = FileCache.saveXMLFile(
							getBookFilePath(), mBookUrl + "ibook.xml"
									+ mAuthorString, mKey, mIsDrm);

					if (!isBookXMLSaved) {
						showFileNotFoundDialog();
						return;
					}

					BookXMLParser parser = new BookXMLParser();
	
					// Parses the file just written, with the same key and DRM flag used to save
					// it.
					mBooks = parser.parse(getBookFilePath(), mKey, mIsDrm);

					// 適切に書籍情報を保存できなかった場合は以降処理しない
					if ("".equals(mBooks.get(0).getTotal())) {
						showFileNotFoundDialog();
						return;
					}

					// 書籍情報書き込み↓＠
					if (!mBooks.get(0).getZoomsdFolder().equals("")) {
						// The HD variant comes from the ipad/ subfolder and is fetched only when
						// the book declares a zoom folder.
						FileCache.saveXMLFile(getHDBookFilePath(), mBookUrl
								+ "ipad/" + "ibook.xml" + mAuthorString, mKey, mIsDrm);
						
					}

					// The results of these companion saves are not checked, so a missing companion
					// file does not stop registration.
					FileCache.saveXMLFile(getLinkFilePath(), mBookUrl
							+ "link.xml" + mAuthorString, mKey, mIsDrm);
					FileCache.saveXMLFile(getPageLinkFilePath(), mBookUrl
							+ "pagelink.xml" + mAuthorString, mKey, mIsDrm);
					FileCache.saveXMLFile(getContentFilePath(), mBookUrl
							+ "icontent.xml" + mAuthorString, mKey, mIsDrm);

					FileCache.saveXMLFile(getPagesFilePath(), mBookUrl
							+ "pages.xml" + mAuthorString, mKey, mIsDrm);

					FileCache.saveXMLFile(getFileListLinkFilePath(), mBookUrl
							+ "filelist.xml" + mAuthorString, mKey, mIsDrm);

					// The cover is fetched as cover.jpg but stored under cover.png, the name that
					// the URL-direct copy list also uses.
					FileCache.saveJpegFile(getCoverFilePath(), mBookUrl
							+ "cover.jpg" + mAuthorString, mKey, mIsDrm);	
					// 書籍情報書き込み↑＠
				} catch (Exception e) {
					// Any exception from download or parsing, including an empty parse list, ends
					// in the generic alert with no result set.
					e.printStackTrace();
					showAlertDialog();
					return;
				}

				mBook = mBooks.get(0);

				// ステータスバー判定・設定
				float statusBarHeight = Util.getStatusBarHeight();
				AppInfo.setStatusBarHeight(statusBarHeight);

				// オフラインかつダウンロードモードでない登録済み書籍は開けない
				if (historyBook != null && !historyBook.isHavingDownloadMode()
						&& !NetworkUtil.isConnected(activity)) {
					showAfterOnclickOfflineDialog();
					return;
				}

				// 本棚に未登録の場合は、登録処理をしていく
				if (historyBook == null
						|| (mIsContentsBook &&
								intent.getIntExtra(AppConstants.RESULT_STATUS_CODE, 0) == AppConstants.RESULT_BOOK_ADD_DIALOG  
						)) {
					// Contents books skip the history insert and send the incoming intent back
					// with the book ID added. Other books get a full fresh result intent.
					if (!mIsContentsBook) {
						registHistoryBook(mBookId, mBookCsid, passwordText.getText().toString(), mUserID, mUserGroupID, mBookUrl, mBook, null);

						intent = new Intent();

						intent.putExtra(AppConstants.EXTRA_BOOK_URL, mBookUrl);
						intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mBookCsid);
						intent.putExtra(AppConstants.EXTRA_USER_ID, mUserID);
						intent.putExtra(AppConstants.EXTRA_USERGROUP_ID, mUserGroupID);
						intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mAuthorString);
						intent.putExtra(AppConstants.EXTRA_PAGE_NO, mPageNo);
						intent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, mSearchWord);
							
						intent.putExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, mIsContentsBook);
							
					}
					
					intent.putExtra(AppConstants.EXTRA_BOOK_ID, mBookId);
					BookRegisterActivity.this.setResult(AppConstants.RESULT_BOOK_ADD_DIALOG, intent);

					finish();
					return;
				}
				
				// 登録済みの場合は履歴情報を更新
				{			
					// The nested checks pick one branch in order of priority: a sample reload (the
					// outer else), then a content reload (the inner else), then the plain update.
					if(!bookReloadResult.isSampleBookReloaded()
							&& !(mIsContentsBook &&
									intent.getIntExtra(AppConstants.RESULT_STATUS_CODE, 0) == AppConstants.RESULT_BOOK_SAMPLERELOAD_DIALOG
							)){						
						if(!bookReloadResult.isContentsReloaded()
								&& !(mIsContentsBook &&
										intent.getIntExtra(AppConstants.RESULT_STATUS_CODE, 0) == AppConstants.RESULT_BOOK_RELOAD_DIALOG
								)){
							// The record exists but is off the shelf, so it is put back at sort
							// position 0 in group 0 and reported as newly added.
							if (!historyBook.isInBookShelf()) {
								historyBook.setSortNo(0);
								historyBook.setBookGroupId(0);
								historyBook.setIsInBookShelf(true);
								// Empty and "0" IDs count as absent, so they never overwrite a
								// stored user or group ID. Every branch below applies the same
								// rule.
								if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
									historyBook.setUserID(mUserID);
								}
								if (mUserGroupID != null && !mUserGroupID.equals("")
										&& !mUserGroupID.equals("0")) {

									historyBook.setUserGroupID(mUserGroupID);
								}

								historyBook.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
								historyBook.setHavingisNoCache(mBook.getIsHavingNoCache());
								historyBook.setCsid(mBookCsid);

								historyBookModel.updateHistoryBook(historyBook);
								if (!mIsContentsBook) {
									intent = new Intent();

									intent.putExtra(AppConstants.EXTRA_BOOK_URL, mBookUrl);
									intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mBookCsid);
									intent.putExtra(AppConstants.EXTRA_USER_ID, mUserID);
									intent.putExtra(AppConstants.EXTRA_USERGROUP_ID, mUserGroupID);
									intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mAuthorString);
									intent.putExtra(AppConstants.EXTRA_PAGE_NO, mPageNo);
									intent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, mSearchWord);

									intent.putExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, mIsContentsBook);
								}
								intent.putExtra(AppConstants.EXTRA_BOOK_ID, mBookId);
								BookRegisterActivity.this.setResult(AppConstants.RESULT_BOOK_ADD_DIALOG, intent);
							} else {
								// Already on the shelf: IDs, csid and download flags are
								// refreshed, and the book is reported as already added.
								if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
									historyBook.setUserID(mUserID);
								}
								if (mUserGroupID != null && !mUserGroupID.equals("")
										&& !mUserGroupID.equals("0")) {

									historyBook.setUserGroupID(mUserGroupID);
								}

								historyBook.setCsid(mBookCsid);
								historyBook.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
								historyBook.setHavingisNoCache(mBook.getIsHavingNoCache());
								// 履歴情報更新
								historyBookModel.updateHistoryBook(historyBook);
								if (!mIsContentsBook) {
									intent = new Intent();

									intent.putExtra(AppConstants.EXTRA_BOOK_URL, mBookUrl);
									intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mBookCsid);
									intent.putExtra(AppConstants.EXTRA_USER_ID, mUserID);
									intent.putExtra(AppConstants.EXTRA_USERGROUP_ID, mUserGroupID);
									intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mAuthorString);
									intent.putExtra(AppConstants.EXTRA_PAGE_NO, mPageNo);
									intent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, mSearchWord);

									intent.putExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, mIsContentsBook);
								}

								intent.putExtra(AppConstants.EXTRA_BOOK_ID, mBookId);
								BookRegisterActivity.this.setResult(AppConstants.RESULT_BOOK_ADDED_DIALOG, intent);
							}
						}else{
							// Content reload: the downloaded-file count is reset and the flags are
							// refreshed. Unlike the sample branch, the stored URL and author
							// string are kept.
							historyBook.setDownloadedFileCount("0");
							if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
								historyBook.setUserID(mUserID);
							}
							if (mUserGroupID != null && !mUserGroupID.equals("")
									&& !mUserGroupID.equals("0")) {

								historyBook.setUserGroupID(mUserGroupID);
							}

							historyBook.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
							historyBook.setCsid(mBookCsid);
							historyBook.setHavingisNoCache(mBook.getIsHavingNoCache());
							// 履歴情報更新
							historyBookModel.updateHistoryBook(historyBook);
							if (!mIsContentsBook) {
								intent = new Intent();

								intent.putExtra(AppConstants.EXTRA_BOOK_URL, mBookUrl);
								intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mBookCsid);
								intent.putExtra(AppConstants.EXTRA_USER_ID, mUserID);
								intent.putExtra(AppConstants.EXTRA_USERGROUP_ID, mUserGroupID);
								intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mAuthorString);
								intent.putExtra(AppConstants.EXTRA_PAGE_NO, mPageNo);
								intent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, mSearchWord);
							}

							intent.putExtra(AppConstants.EXTRA_BOOK_ID, mBookId);
							BookRegisterActivity.this.setResult(AppConstants.RESULT_BOOK_RELOAD_DIALOG, intent);
						}
					}else{
						// Sample reload also stores the new URL and author string, so the record
						// follows the latest login result.
						historyBook.setDownloadedFileCount("0");
						if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
							historyBook.setUserID(mUserID);
						}
						if (mUserGroupID != null && !mUserGroupID.equals("")
								&& !mUserGroupID.equals("0")) {

							historyBook.setUserGroupID(mUserGroupID);
						}
						historyBook.setBookUrl(mBookUrl);
						historyBook.setAuthorString(mAuthorString);
						historyBook.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
						historyBook.setCsid(mBookCsid);
						historyBook.setHavingisNoCache(mBook.getIsHavingNoCache());
						// 履歴情報更新
						historyBookModel.updateHistoryBook(historyBook);
						if (!mIsContentsBook) {
							intent = new Intent();

							intent.putExtra(AppConstants.EXTRA_BOOK_URL, mBookUrl);
							intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mBookCsid);
							intent.putExtra(AppConstants.EXTRA_USER_ID, mUserID);
							intent.putExtra(AppConstants.EXTRA_USERGROUP_ID, mUserGroupID);
							intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mAuthorString);
							intent.putExtra(AppConstants.EXTRA_PAGE_NO, mPageNo);
							intent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, mSearchWord);
						}

						intent.putExtra(AppConstants.EXTRA_BOOK_ID, mBookId);
						BookRegisterActivity.this.setResult(AppConstants.RESULT_BOOK_RELOAD_DIALOG, intent);
					}
				}
				// Reached by all three update branches, each of which has already set its result.
				finish();
			}// end run()
		}).start();
	}

	/**
	 * Builds the not-found dialog on the UI thread and skips it entirely after onStop. OK and an
	 * outside tap finish the screen only in direct mode, where the form is hidden. Back sets
	 * RESULT_RETURN_FROM_DIALOG_KEYBACK and finishes in any mode.
	 */
	private void showFileNotFoundDialog() {

		if (!mIsStopped) {

			final Activity activity = this;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					System.out.println("bookregister33");

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							activity);
					alertDialogBuilder.setTitle(AppInfo
							.getString("util_book_request_fail_dialog_title"));

					alertDialogBuilder.setMessage(AppInfo
							.getString("util_book_request_fail_dialog_message"));
					// ダイアログボタン「OK」押下時処理
					alertDialogBuilder.setPositiveButton(
							AppInfo.getString("util_ok"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					// ダイアログが外側タッチでキャンセルできるかの設定
					alertDialogBuilder.setCancelable(true);
					// ダイアログが外側タッチでキャンセルされた時の処理
					alertDialogBuilder
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});

					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// KEYCODE_BACKを捕まえる
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								// ダイアログを閉じる
								dialog.dismiss();
								setResult(AppConstants.RESULT_RETURN_FROM_DIALOG_KEYBACK);
								finish();
							}
							// Returning true consumes every key, so only Back has an effect while
							// the dialog is showing.
							return true;
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					// Checked inside the posted runnable because the screen may have started
					// finishing between the post and the run, and showing a dialog for a finishing
					// activity can throw.
					if (!isFinishing()) {
						alertDialog.show();
					}

				}
			});
		}
	}

	/**
	 * Offline add-book dialog, shown when the login request throws IOException and the book is not
	 * already shelved. It follows the same dismissal rules as the other dialogs.
	 */
	private void showServerRequestFailureDialog() {
		// onStop以降なら起動しない
		if (mIsStopped) {
			return;
		}
		final Activity activity = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity);
				alertDialogBuilder
						.setMessage(R.string.util_outer_alert_addbook_at_offline);
				// ダイアログボタン「OK」押下時処理
				alertDialogBuilder.setPositiveButton(R.string.util_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mIsDirect) {
									activity.finish();
								}
							}
						});
				// ダイアログが外側タッチでキャンセルできるかの設定
				alertDialogBuilder.setCancelable(true);
				// ダイアログが外側タッチでキャンセルされた時の処理
				alertDialogBuilder
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (mIsDirect) {
									activity.finish();
								}
							}
						});

				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// KEYCODE_BACKを捕まえる
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// ダイアログを閉じる
							dialog.dismiss();
							setResult(AppConstants.RESULT_RETURN_FROM_DIALOG_KEYBACK);
							finish();
						}
						return true;
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				if (!isFinishing()) {
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Generic failure dialog, used for a rejected login and for any exception during download or
	 * parsing.
	 */
	private void showAlertDialog() {

		if (!mIsStopped) {
			final Activity activity = this;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							activity);
					alertDialogBuilder
							.setTitle(getString(R.string.outer_alert_book_alert_dialog_title));
					alertDialogBuilder
							.setMessage(getString(R.string.outer_alert_book_alert_dialog_message));
					// ダイアログボタン「OK」押下時処理
					alertDialogBuilder.setPositiveButton(R.string.util_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					// ダイアログが外側タッチでキャンセルできるかの設定
					alertDialogBuilder.setCancelable(true);
					// ダイアログが外側タッチでキャンセルされた時の処理
					alertDialogBuilder
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});

					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// KEYCODE_BACKを捕まえる
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								// ダイアログを閉じる
								dialog.dismiss();
								setResult(AppConstants.RESULT_RETURN_FROM_DIALOG_KEYBACK);
								finish();
							}
							return true;
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					if (!isFinishing()) {
						alertDialog.show();
					}
				}
			});
		}
	}

	/**
	 * Confirmation callback that saves the book to history and opens the viewer.
	 */
	@Override
	public void BookReloadConfirmed() {
		registHistoryBookAndTransitionToViewer();
	}

	/**
	 * Relies on mBook, mBookUrl and the static fields set by a completed sendAuthRequest. It
	 * passes true as the download-mode choice.
	 */
	private void registHistoryBookAndTransitionToViewer() {

		registHistoryBook(mBookId, mBookCsid, passwordText.getText().toString(),
				mUserID, mUserGroupID, mBookUrl, mBook, true);

		if (mBook.getIsHavingNoCache()) {
			transitionToViewer();
		} else {
			transitionToViewer();
		}
	}

	/**
	 * Configures a Viewer from this screen's fields and starts it. A Viewer_Exception is only
	 * printed, and the screen stays open.
	 */
	private void transitionToViewer() {

		Viewer viewer = new Viewer(this);
		
		// Rebuilt so that the cache directory given to the viewer matches the current ID and csid.
		mStorage = StorageUtil.getStorageInstance(this, mBookId, mBookCsid);

		// 1:リッチ 2:シンプル
		if (mIsRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}

		viewer.setBookUrl(mBookUrl);
		viewer.setBookId(mBookId);
		viewer.setBookCsid(mBookCsid);
		viewer.setUserID(mUserID);
		viewer.setUserGroupID(mUserGroupID);
		viewer.setAuthorString(mAuthorString);
		viewer.setIsDrm(mIsDrm);
		// rootpath教えてあげる。＠
		viewer.setBookPath((mStorage.getCacheDir()));

		// The download listener is passed by class name rather than by instance.
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(mIsSpread);

		// ステータスバー判定・設定
		float statusBarHeight = Util.getStatusBarHeight();
		AppInfo.setStatusBarHeight(statusBarHeight);

		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every path helper resolves against the static mStorage, so each one follows whichever book
	 * ID the storage was last built for.
	 */
	private final String getBookFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
	}

	private final String getHDBookFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);
	}
	
	/**
	 * Path of the book file for the given ID and csid through getCachePathRetry, used to find the
	 * file when it is missing at the current path.
	 */
	private final String getBookFilePathRetry(String strPreviousBookId, int intPreviousBookCsid) {
		return mStorage.getCachePathRetry(strPreviousBookId, intPreviousBookCsid, AppConstants.XML_NAME_BOOK);
	}	

	private final String getLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_LINK);
	}

	private final String getPageLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGELINK);
	}

	private final String getContentFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_CONTENT);
	}

	private final String getPagesFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGES);
	}

	private final String getFileListLinkFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);
	}

	/**
	 * Stored as cover.png even though the file is downloaded from cover.jpg.
	 */
	private final String getCoverFilePath() {
		return mStorage.getCachePath("cover.png");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Always returns true. History opens the bookshelf with the alert flag set, and config
		// opens the settings screen; both start on top of this screen without finishing it.
		if (item.getItemId() == MENU_REGISTRY) {
			// 登録画面では何もしない

		} else if (item.getItemId() == MENU_HISTORY) {

			Intent intent = new Intent(getApplicationContext(),
					BookShelfActivity.class);
			intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALERT, true);
			startActivity(intent);

		} else if (item.getItemId() == MENU_CONFIG) {

			Intent intent = new Intent(getApplicationContext(),
					ConfigActivity.class);
			startActivity(intent);

		}
		return true;
	}

	/**
	 * Builds a full history record from the parsed Book and inserts or updates it. The record is
	 * marked shelved, unread, outside the history list and DRM, is dated now, and is placed in the
	 * first shelf with room. The author string comes from the field rather than a parameter, and
	 * store errors are only printed.
	 */
	public void registHistoryBook(String id, int csid, String password, String userID,
			String userGroupID, String book_url, Book Book, Boolean isDownloadModeSelected) {
		HistoryBookModel history_book_model = HistoryBookModel
				.getInstance(this);

		HistoryBook history_book = new com.dalvivo.actibook.entity.HistoryBook();

		history_book.setId(id);
		history_book.setCsid(csid);
		history_book.setPassword(password);

		history_book.setUserID(userID);
		history_book.setUserGroupID(userGroupID);

		history_book.setBookUrl(book_url);
		history_book.setAuthorString(mAuthorString);

		history_book.setAuthVersion(Book.getAuthVersion());
		
		history_book.setName(Book.getName());
		history_book.setTitle(Book.getTitle());
		history_book.setTotal(Book.getTotal());
		history_book.setToright(Book.getToRight());
		
		history_book.setCover(Book.getCover());
		// W・Hがついていなかった場合はint->Integer=nullになっているので、
		// updateHistoryBook内の処理でtoString()できない→nullpointerなので
		// ここでnullを回避するようにした
		// 格納時にnullでなくそのまま格納するので、intに戻すときにparseIntExceptionとなる
		if(Book.getW()==null){
			history_book.setW("");
		}else{
			history_book.setW(Book.getW().toString());	
		}
		if(Book.getH()==null){
			history_book.setH("");
		}else{
			history_book.setH(Book.getH().toString());
		}
		history_book.setDivW(Book.getDivW());
		history_book.setDivH(Book.getDivH());
		history_book.setXmlkey(Book.getXmlkey());

		history_book.setIsDrm(true);
		history_book.setBookMusicFileName(Book.getBookMusicFileName());
		history_book.setZooms(Book.getZooms());
		history_book.setParsingDiv(Book.getIsParsingDiv());
		history_book.setParsingStep(Book.getIsParsingStep());
		history_book.setParsedError(Book.getIsParsedError());
		history_book.setBookXMLParsedLocalOnly(Book.getIsBookXMLParsedLocalOnly());
		history_book.setHavingCover(Book.getIsHavingCover());
		history_book.setToLeft(Book.getIsToLeft());
		history_book.setHavingDownloadMode(Book.getIsHavingDownloadMode());
		history_book.setHavingisNoCache(Book.getIsHavingNoCache());

		history_book.setReaded(false);
		// Stores -1 when all three shelves are full.
		history_book.setBookGroupId(setBookShelfNoToAddBook(history_book_model));
		history_book.setHistory_date(Util.getCurrentTime());
		history_book.setIsInBookShelf(true);
		history_book.setIsInHistoryList(false);
		history_book.setSpread(Book.getIsSpread());

		try {
			history_book_model.insertOrUpdateHistoryBook(history_book);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first of shelves 0 to 2 that holds fewer than MAX_BOOKS_NUMBER books, or -1 when
	 * all are full. For example, with a limit of 60, shelf sizes 60, 12 and 0 give 1.
	 */
	public int setBookShelfNoToAddBook(HistoryBookModel historyBookModel) {

		int bookShelfNoToAddBook = -1;

		// 3つの本棚のうち、60冊未満の最初の本棚を返す
		for (int i = 0; i < 3; i++) {
			ArrayList<HistoryBook> books = historyBookModel
					.getHistoryBooksInBookShelf(i);

			if (books.size() < AppConstants.MAX_BOOKS_NUMBER) {
				bookShelfNoToAddBook = i;
				break;
			}
		}

		return bookShelfNoToAddBook;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("event", "onStop");
		// Stops the worker thread's dialog methods from posting, and clears direct mode so that a
		// later onStart does not log in again.
		mIsStopped = true;
		mIsDirect = false;
	}

	@Override
	public void systemFileDownloaded(Boolean result) {
	}
	
	/**
	 * Sends the book ID, password and device name as a UTF-8 form POST to the registration
	 * endpoint for the csid. The response is never read and errors are only printed. It runs on
	 * the caller's thread, which in this class is the worker thread.
	 */
	public static void registBookCount(String bookId, int bookCsid, String bookPassWord){
		// 言語によって処理を分岐
		String registBookUrl = "";
		switch (bookCsid) {
		case AppConstants.Japan:
			registBookUrl = REGIST_BOOK_URL_JAPAN;
			break;
		case AppConstants.Taiwan:
			registBookUrl = REGIST_BOOK_URL_TAIWAN;
			break;
		case AppConstants.Singapore:
			registBookUrl = REGIST_BOOK_URL_SINGAPORE;
			break;
		case AppConstants.China:
			registBookUrl = REGIST_BOOK_URL_CHINA;
			break;
		default:
			registBookUrl = REGIST_BOOK_URL_JAPAN;
			break;
		}			
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		// 蔵に送信するパラメーター
		nvps.add(new BasicNameValuePair("bid", bookId));
		nvps.add(new BasicNameValuePair("pwd", bookPassWord));
		nvps.add(new BasicNameValuePair("device", "android"));

		HttpPost httpPost = new HttpPost(registBookUrl);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.execute(httpPost);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Offline dialog for shelved books without download mode. Unlike the other dialogs it does not
	 * check mIsStopped, and OK always finishes the screen.
	 */
	public void showAfterOnclickOfflineDialog() {
		final Activity activity = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity);
				// The message is resolved by resource name through AppInfo.
				alertDialogBuilder
						.setMessage(AppInfo
								.getStringIdentifier("util_outer_alert_addbook_at_offline"));
				// ダイアログボタン「OK」押下時処理
				alertDialogBuilder.setPositiveButton(R.string.util_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								activity.finish();
							}
						});

				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// KEYCODE_BACKを捕まえる
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// ダイアログを閉じる
							dialog.dismiss();
							setResult(AppConstants.RESULT_RETURN_FROM_DIALOG_KEYBACK);
							finish();
						}
						return true;
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				if (!isFinishing()) {
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Shown only while connected, and OK opens the viewer directly. The dialog is built without
	 * the Handler, so callers must be on the UI thread.
	 */
	public void showAfterOnclickOnlineDialog() {
		if (NetworkUtil.isConnected(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BookRegisterActivity.this);
			builder.setMessage(AppInfo
					.getStringIdentifier("util_outer_alert_addbook_at_online"));
			builder.setPositiveButton(R.string.util_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							transitionToViewer();
						}
					});
			builder.create();
			builder.show();
		}
	}
}
