/*
 * Shows the reading history as a list sorted by history date, either way round, and opens a tapped
 * book in the viewer once its book XML and companion XML files are cached. A tap flows from
 * ClickEvent to onBookImageClicked, which may run a server no-cache check on a worker thread and
 * may put the book on the shelf. It then goes to choseViewingBook, which downloads or reloads on
 * another worker thread and posts a dialog or transitionToViewer back through mHandler.
 * mHistoryBookForReloadConfirmed carries the chosen book from choseViewingBook into the reload and
 * reading-mode handlers. mStorage is rebuilt for each book before its cache paths are read.
 */
package com.ixrenex.ixrenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.ixrenex.ixrenex.activity.bookshelf.BookShelfActivity;
import com.ixrenex.ixrenex.entity.BookBean;
import com.ixrenex.ixrenex.model.LinkModel;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.util.BookReloadConfirmable;
import com.ixrenex.ixrenex.util.BookReloadResult;
import com.ixrenex.ixrenex.util.BookUtil;
import com.ixrenex.ixrenex.util.StorageUtil;
import com.ixrenex.ixrenex.view.HistoryBookListAdapter;
import com.ixrenex.ixrenex.view.HistoryBookListView;
import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 履歴の書籍の一覧表示を行うActivity
 *
 */
public class HistoryBookListActivity extends ActiBookListBaseActivity implements
		SystemFileDownloadable, BookReloadConfirmable {
	/**
	 * Put into the "CalledClass" extra of intents this screen starts, so the target screen can
	 * tell where it was opened from.
	 */
	public final static String CLASS_NAME = "HistoryBookListActivity";

	/**
	 * Passed as the device argument of BookUtil.checkContentsResult in the no-cache server check.
	 */
	private final static String ANDROID_DEVICE = "1";

	
	/**
	 * Set and cleared only inside the runnables that showStandByImage and hideStandByImage post,
	 * so it changes only once the UI thread runs them. onResume reads it to remove a stand-by
	 * screen left over from opening a book.
	 */
	protected boolean mIsShowStandByImage = false;

	/**
	 * Static and shared by every instance. Worker threads post dialogs, stand-by layout changes
	 * and viewer starts through it, because views may only be touched on the UI thread.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Fetched in onStart. setHistoryBookList dereferences it, so the list cannot be built before
	 * onStart has run.
	 */
	private HistoryBookModel mHistoryBookModel;

	private BookmarkModel mBookmarkModel;

	private LinkModel mLinkModel;

	/**
	 * volatile because onStop writes it and choseViewingBook's thread reads it. Because it is static, a
	 * new instance starting choseViewingBook also sets it for older ones.
	 */
	private volatile static boolean mIsThreadRunning = false;
	/**
	 * Value of the "CalledClass" extra; null when the starting intent has no such extra.
	 */
	private String mCalledClass;
	
	/**
	 * 表示順並び順定義
	 *
	 */
	private enum ShowOrder {
		/** 降順 */
		DecendingDate,
		/** 昇順 */
		AscendingDate
	}

	/**
	 * Defaults to 0 when the intent has no "book_group_id"; forwarded unchanged to
	 * BookShelfActivity when edit mode is entered.
	 */
	private int mBookGroupId;

	/**
	 * Public and static, so other classes reach it without holding this instance.
	 */
	public static ScrollView mScrollView = null;

	/**
	 * Static reference to the list view that setHistoryBookList last bound; it is replaced each
	 * time the list is rebuilt.
	 */
	public static HistoryBookListView mListView = null;

	/**
	 * A new adapter is made on every setHistoryBookList call; ClickEvent maps a tapped position
	 * back to a BookBean through it.
	 */
	private HistoryBookListAdapter mAdapter;
	
	/**
	 * History entries in the current sort order. ClickEvent finds the tapped entry here by
	 * matching id and csid.
	 */
	private ArrayList<HistoryBook> mHistoryBooks;

	/**
	 * Static, so the chosen order stays in force for later instances of this screen for as long as
	 * the process lives. onStart sets the sort button images from it.
	 */
	private static ShowOrder mShowOrder = ShowOrder.DecendingDate;

	/**
	 * Book handed from choseViewingBook to the reload confirmation and reading-mode handlers.
	 * noCache, downloadModeSelected and showReadingModeSelectDialog dereference it, so it must be
	 * assigned before any of them runs.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;
	/** キー */
	String mKey;
	/** ストレージの設定 */
	Storage mStorage;
	/**
	 * choseViewingBook and showServerContentsNotFoundDialog read the preference with a default of
	 * false. transitionToViewer reads the same preference itself, with a default of true.
	 */
	boolean mIsRich = false;

	/**
	 * Default shared preferences. choseViewingBook reassigns this field on its worker thread and
	 * flips the SD-card flag through it.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Authentication endpoints chosen by csid in onBookImageClicked; any csid without a case of
	 * its own falls back to this one.
	 */
	private final String LOGIN_URL_JAPAN = "https://www.actibook.net/src/authentication.php";
	private final String LOGIN_URL_TAIWAN = "https://tw.actibook.net/src/authentication.php";
	private final String LOGIN_URL_SINGAPORE = "https://en.actibook.net/src/authentication.php";
	private final String LOGIN_URL_CHINA = "https://cn.actibook.net/src/authentication.php";

	/**
	 * Only reads extras, the device key and the layout here. Models and the list are loaded in
	 * onStart.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Intentを取得
		Intent intent = getIntent();
		// IntentでCalledClassを定義
		mCalledClass = intent.getStringExtra("CalledClass");
		// Defaults to 0 when the extra is missing.
		mBookGroupId = intent.getIntExtra("book_group_id", 0);

		// キーの取得
		mKey = Util.getDeviceId(this);

		// The layout must be set before onStart looks up any views by id.
		setContentView(R.layout.history_booklist);
		// Assigned before onStart, so choseViewingBook and showServerContentsNotFoundDialog can
		// read preferences through this field.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Webの検索ワード
		mSearchWordOnWeb = intent.getStringExtra("searchWord");
		// Normalised to "" so that every later putExtra of the search word passes a non-null
		// string.
		if (mSearchWordOnWeb == null)
			mSearchWordOnWeb = "";
	}
	
	/**
	 * Web search word carried forward to the config, shelf and list screens. onActivityResult
	 * updates it after BookRegisterTopActivity returns.
	 */
	private String mSearchWordOnWeb = "";

	/**
	 * Stops link playback, loads the models, builds the list, wires the footer and toolbar
	 * buttons, marks home as selected and sets the sort indicators from mShowOrder.
	 */
	public void onStart() {
		super.onStart();


		// Stops the media player that LinkListActivity holds in a static field, so audio does not
		// keep playing on this screen.
		if (LinkListActivity.mMP != null) {
			LinkListActivity.mMP.stop();
		}

		// Fetched before setHistoryBookList, which needs mHistoryBookModel, mBookmarkModel and
		// mLinkModel for the adapter.
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		mBookmarkModel = BookmarkModel.getInstance(this);
		mLinkModel = LinkModel.getInstance(this);

		// 履歴のリストを取得
		setHistoryBookList();

		// ツールボックスの設定
		setTranslationToBookShelfButtonClickEvent();
		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToCategoryBookListButtonClickEvent();
		setTranslationToCompanyNameBookListButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();
		setTranslationToConfigButtonClickEvent();

		// 共通ツールボックスの反応
		setDisplayConfigButtonClickEvent();
		setSortButtonClickEvent();
		setEditModeButtonClickEvent();
		
		ImageView homeSelected = (ImageView) this.findViewById(R.id.home_selected);
		ImageButton homeButton = (ImageButton) this
				.findViewById(R.id.home_button);
		// Shows the selected home image in place of the plain button, so the footer marks this
		// screen as the current one.
		homeButton.setVisibility(View.INVISIBLE);
		homeSelected.setVisibility(View.VISIBLE);

		//並び替えボタン
		ImageView sortUp = (ImageView) this.findViewById(R.id.sortbutton_up);
		ImageView sortUpSelected = (ImageView) this.findViewById(R.id.sortbutton_up_selected);
		ImageView sortDown = (ImageView) this.findViewById(R.id.sortbutton_down);
		ImageView sortDownSelected = (ImageView) this.findViewById(R.id.sortbutton_down_selected);
		
		// Ascending shows up as selected and down as plain; anything else shows the reverse. This
		// matches what the listeners in setSortButtonClickEvent set.
		if(mShowOrder == ShowOrder.AscendingDate){
			sortUp.setVisibility(View.INVISIBLE);
			sortUpSelected.setVisibility(View.VISIBLE);
			sortDown.setVisibility(View.VISIBLE);
			sortDownSelected.setVisibility(View.INVISIBLE);
		}else{
			sortUp.setVisibility(View.VISIBLE);
			sortUpSelected.setVisibility(View.INVISIBLE);
			sortDown.setVisibility(View.INVISIBLE);
			sortDownSelected.setVisibility(View.VISIBLE);
		}
		
		ImageView view = (ImageView) this.findViewById(R.id.imageView2);
	}
	
	/**
	 * 編集モードボタン
	 */
	private void setEditModeButtonClickEvent() {
		// Shows the selected edit image, then hands over to BookShelfActivity in edit mode with
		// the same group id.
		final ImageView editMode = (ImageView) this
				.findViewById(R.id.editmode);
		editMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ImageView editModeSelected = (ImageView) HistoryBookListActivity.this
						.findViewById(R.id.editmode_selected);
				editModeSelected.setVisibility(View.VISIBLE);
				editMode.setVisibility(View.INVISIBLE);
				
	            Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
	            intent.putExtra("book_group_id", mBookGroupId);
	            intent.putExtra("isEditMode", true);
	            intent.putExtra("CalledClass", CLASS_NAME);
				startActivity(intent);
				// Finishing means that Back from the shelf does not return to this list.
				finish();
			}
		});
	}
	
	// Webの書籍を検索する
	private void searchBooksOnWeb(String searchWord) {
		// Stored first, so that later screens receive the word. The register screen's result comes
		// back through onActivityResult with request code 0.
		mSearchWordOnWeb = searchWord;
		String url = getResources().getString(R.string.websearch_regist_url);
		Intent intent = new Intent(getApplicationContext(),
				BookRegisterTopActivity.class);
		intent.putExtra(AppConstants.EXTRA_URL, url);
		intent.putExtra(AppConstants.EXTRA_TITLE, getResources().getString(
				R.string.util_outer_label_websearch_regist_title));
		intent.putExtra("searchWord", searchWord);
		intent.putExtra("CalledClass", CLASS_NAME);
        startActivityForResult(intent, 0);
	}

	/**
	 * The list is rebuilt here as well because the history can change while the viewer is open.
	 */
	protected void onResume() {
		super.onResume();
		setHistoryBookList();
		// Clears a stand-by screen that a book open left behind before the viewer started.
		if (mIsShowStandByImage)
			hideStandByImage();
	}

	/**
	 * Sizes the home, company and settings footer views from dp values held as string resources.
	 * Each value is multiplied by scaledDensity and rounded by adding 0.5 and truncating. For
	 * example, a width of "80" at scale 2.0 gives 80*2+0.5 = 160.5, which becomes 160 px.
	 * Orientations other than portrait and landscape leave the footer unchanged.
	 */
	private void setFooter(Configuration newConfig) {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// scaledDensity includes the user's font scale, so the footer grows with the system font
		// size as well as with screen density.
		float scale = dm.scaledDensity;

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_home_width_port))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_port))
					* scale + 0.5f);

			ImageView iv = (ImageView) this.findViewById(R.id.home_selected);
			iv.setBackgroundResource(R.drawable.home_button_selected);

			ImageButton ib = (ImageButton) this.findViewById(R.id.home_button);
			ib.setBackgroundResource(R.xml.home);

			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			// A separate params object is used because the company view has its own width; the
			// home views keep lp.
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,
					0);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);

			lp1.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_company_width_port))
					* scale + 0.5f);
			lp1.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_port))
					* scale + 0.5f);

			ImageView iv1 = (ImageView) this
					.findViewById(R.id.company_selected);
			iv1.setBackgroundResource(R.drawable.latestbook_button_selected);

			ImageButton ib1 = (ImageButton) this.findViewById(R.id.company);
			ib1.setBackgroundResource(R.xml.company);

			iv1.setLayoutParams(lp1);
			ib1.setLayoutParams(lp1);

			// A new object is needed here because the home views still hold the earlier lp;
			// changing that object would resize them too.
			lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_idpass_width_port))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_port))
					* scale + 0.5f);

			ImageView iv2 = (ImageView) this.findViewById(R.id.sheding_selected);
			iv2.setBackgroundResource(R.drawable.config_button_selected);

			ImageButton ib2 = (ImageButton) this.findViewById(R.id.sheding);
			ib2.setBackgroundResource(R.xml.idpass);

			iv2.setLayoutParams(lp);
			ib2.setLayoutParams(lp);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_home_width_land))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_land))
					* scale + 0.5f);

			ImageView iv = (ImageView) this.findViewById(R.id.home_selected);
			iv.setBackgroundResource(R.drawable.home_button_selected_land);

			ImageButton ib = (ImageButton) this.findViewById(R.id.home_button);
			ib.setBackgroundResource(R.xml.home_land);

			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,
					0);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);

			lp1.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_company_width_land))
					* scale + 0.5f);
			lp1.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_land))
					* scale + 0.5f);

			ImageView iv1 = (ImageView) this
					.findViewById(R.id.company_selected);
			iv1.setBackgroundResource(R.drawable.latestbook_button_selected);

			ImageButton ib1 = (ImageButton) this.findViewById(R.id.company);
			ib1.setBackgroundResource(R.xml.company_land);

			iv1.setLayoutParams(lp1);
			ib1.setLayoutParams(lp1);

			// In landscape the settings views get their own lp2, where the portrait branch reuses
			// the lp variable with a new object.
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(0,
					0);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);

			lp2.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_idpass_width_land))
					* scale + 0.5f);
			lp2.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_land))
					* scale + 0.5f);

			ImageView iv2 = (ImageView) this.findViewById(R.id.sheding_selected);
			iv2.setBackgroundResource(R.drawable.config_button_selected_land);

			ImageButton ib2 = (ImageButton) this.findViewById(R.id.sheding);
			ib2.setBackgroundResource(R.xml.idpass_land);

			iv2.setLayoutParams(lp2);
			ib2.setLayoutParams(lp2);
		}

		return;
	}

	/**
	 * Android calls this only when the activity handles the configuration change itself; otherwise
	 * the activity is recreated and onStart rebuilds everything.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setFooter(newConfig);

		// 履歴のリストを再表示
		this.setHistoryBookList();
	}

	/**
	 * Copies the fields the adapter displays from a HistoryBook into a BookBean; the adapter works
	 * only with BookBean.
	 */
	private BookBean makeBookBean(HistoryBook historyBook) {
		BookBean bb = new BookBean();
        bb.setTitle(historyBook.getTitle());
        bb.setId(historyBook.getId());
        bb.setCsid(historyBook.getCsid());
        bb.setBookUrl(historyBook.getBookUrl());
        bb.setAuthorString(historyBook.getAuthorString());
        bb.setIsDrm(historyBook.isDrm());
        bb.setSortNo(historyBook.getSortNo());
        bb.setHistoryDate(historyBook.getHistory_date());
        bb.setH(historyBook.getH());
        bb.setW(historyBook.getW());
        bb.setDivH(historyBook.getDivH());
        bb.setDivW(historyBook.getDivW());
        bb.setName(historyBook.getName());
		return bb;
	}
	/**
	 * 履歴情報をAdapterに格納し、リストに表示する
	 */
	private void setHistoryBookList() {
		// 履歴情報取得
		if (mShowOrder == ShowOrder.DecendingDate) {
			// The model returns the list already sorted, so no sorting happens in this class.
			mHistoryBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListDescendingHistoryDate();
		} else if (mShowOrder == ShowOrder.AscendingDate) {
			mHistoryBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListAscendingHistoryDate();
		}
		List<BookBean> bookBeans = new ArrayList<BookBean>();
		BookBean bb;
		// If mShowOrder is ever neither value, the list from the previous call is reused.
		for (HistoryBook historyBook : mHistoryBooks) {
			bb = makeBookBean(historyBook);
			bookBeans.add(bb);
		}

		// A fresh adapter replaces the old one on each rebuild, instead of updating the old
		// adapter's list.
		mAdapter = new HistoryBookListAdapter(this, mHistoryBookModel, mBookmarkModel, mLinkModel);
		mAdapter.setList(bookBeans);

		mListView = (HistoryBookListView) this.getListView();
		// The list view gets the model directly, so it can use history data on its own.
		mListView.mHistoryBookModel = mHistoryBookModel;
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ClickEvent());
		// The adapter handles long presses itself; short taps go to ClickEvent.
		mListView.setOnItemLongClickListener(mAdapter);
	}
	
	/**
	 * Cache path of the book XML in the alternate (retry) storage location for this id and csid.
	 */
	private final String getBookFilePathRetry(final String bookId, final int bookCsid) {
		return mStorage.getCachePathRetry(bookId,bookCsid, AppConstants.XML_NAME_BOOK);

	}
	
	/**
	 * The path depends only on mStorage, so mStorage must already be built for the same book id
	 * and csid. The same holds for the getters below.
	 */
	private final String getBookFilePath(String bookId) {
		// リトライはない
		return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);

	}

	/**
	 * The HD book XML is fetched only when the parsed book has a non-empty zoomsd folder.
	 */
	private final String getHDBookFilePath() {
		// リトライはない
		return mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);
	}
	
	private final String getLinkFilePath(String bookId) {
		// リトライはない
		return mStorage.getCachePath(AppConstants.XML_NAME_LINK);

	}

	private final String getPageLinkFilePath(String bookId) {
		// リトライはない
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGELINK);

	}

	private final String getContentFilePath(String bookId) {
		// リトライはない
		return mStorage.getCachePath(AppConstants.XML_NAME_CONTENT);

	}

	private final String getPagesFilePath(String bookId) {
		// リトライはない
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGES);

	}
	
	private final String getFileListLinkFilePath(String bookId) {
		// リトライはない
		return mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);

	}
	
	/**
	 * リストの本がタップされた時の処理
	 * 
	 * @param historyBook
	 */
	private void onBookImageClicked(final HistoryBook historyBook) {
		// Built on the UI thread before the worker thread starts, so the storage already matches
		// this book when later steps use it.
		mStorage = StorageUtil.getStorageInstance(this, historyBook.getId(), historyBook.getCsid());
		// The server check runs on a new thread; the rest of the tap is posted back to mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
	
		// noCacheチェック
		if (historyBook.isHavingisNoCache()) {
			// Books whose id has the direct-URL prefix skip the server check entirely.
			if(!historyBook.getId().startsWith(AppConstants.URL_DIRECT_BOOK_ID_PREFIX)){
						// csidに応じて認証URLを決定する
						String registLoginUrl = "";
						// The csid picks the authentication endpoint; for example
						// AppConstants.Taiwan selects the Taiwan URL, and an unknown value selects
						// the Japan one.
						switch (historyBook.getCsid()) {
						case AppConstants.Japan:
							registLoginUrl = LOGIN_URL_JAPAN;
							break;
						case AppConstants.Taiwan:
							registLoginUrl = LOGIN_URL_TAIWAN;
							break;
						case AppConstants.Singapore:
							registLoginUrl = LOGIN_URL_SINGAPORE;
							break;
						case AppConstants.China:
							registLoginUrl = LOGIN_URL_CHINA;
							break;
						default:
							registLoginUrl = LOGIN_URL_JAPAN;
							break;
						}
						try {
							// Asks the server for the book's current content URL. If it differs
							// from the stored URL and the new ibook.xml is reachable, the new URL
							// is saved and the cache is cleared. If it differs but is unreachable,
							// a not-found dialog is shown and the open stops.
							String noCacheCheckUrl = BookUtil.checkContentsResult(
									historyBook.getId(), historyBook.getPassword(),
									ANDROID_DEVICE, registLoginUrl);
							if(!historyBook.getBookUrl().equals(noCacheCheckUrl)){
								if(FileCache.isUrlUseful(noCacheCheckUrl + "ibook.xml")){
									historyBook.setBookUrl(noCacheCheckUrl);
									mHistoryBookModel.updateHistoryBook(historyBook);
									// Storage is rebuilt after the URL change, so the cache
									// directories deleted next belong to the updated book.
									mStorage = StorageUtil.getStorageInstance(HistoryBookListActivity.this, historyBook.getId(), historyBook.getCsid());
									File sdCardCacheDir = new File(mStorage.getSDCardCacheDir(historyBook.getId(),
											historyBook.getCsid()));
									File bodyCacheDir = new File(mStorage.getBodyCacheDir(historyBook.getId(),
											historyBook.getCsid()));
									// Everything except cover.png is removed, so the list keeps
									// its thumbnail while choseViewingBook downloads fresh XML.
									Util.deleteFileDistinctSpecifiedFilesForNoCache(sdCardCacheDir, new String[]{"cover.png"});
									Util.deleteFileDistinctSpecifiedFilesForNoCache(bodyCacheDir, new String[]{"cover.png"});
								}else{
									mHandler.post(new Runnable() {
										public void run() {
											showFileNotFoundDialog();
										}
									});
									return;
								}
							}
						} catch (Exception e) {
							// Any failure in the check is printed and ignored; the open continues
							// with the stored URL and cache.
							e.printStackTrace();
						}
			}
		}

		// The remaining steps show dialogs, so they run on the UI thread through mHandler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
		// Books not on the shelf need a connection. The deleted-file dialog's OK puts the book on
		// the shelf, then the add-book dialog's OK opens it. With no connection the offline alert
		// is shown instead.
		if (!historyBook.isInBookShelf()) {
			if(NetworkUtil.isConnected(HistoryBookListActivity.this)){
				BookUtil.showDeletedFileDialog(HistoryBookListActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked again because the book's state may change while the dialog is
						// open.
						if (!historyBook.isInBookShelf()) {
							final String historyBookId = historyBook.getId();
							final String historyBookPassWord = historyBook.getPassword();
							final int historyBookCsid = historyBook.getCsid();

							//本棚入り時は本棚入り回数カウントする(仮IDの場合しない)
							if(!historyBookId.startsWith(AppConstants.URL_DIRECT_BOOK_ID_PREFIX)){
								// The count is sent from a thread of its own; the UI thread may not use the network.
								new Thread(new Runnable() {
									public void run() {
										BookRegisterActivity.registBookCount(historyBookId, historyBookCsid, historyBookPassWord);
									}
								}).start();
							}
							// Puts the book into group 0 at sort number 0 before it is marked as
							// on the shelf and read and saved.
							historyBook.setSortNo(0);
							historyBook.setBookGroupId(0);
							// shelfの処理
							historyBook.setIsInBookShelf(true);
							//操作した本は既読とする
							historyBook.setReaded(true);
							// DBに更新
							mHistoryBookModel.updateHistoryBook(historyBook);

							// When the current location has no book XML but the retry location has
							// one, the eight cover and XML files are copied across and the retry
							// directory is deleted. copyFile receives the device id and DRM flag
							// so encrypted files can be handled.
							if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
								//リトライ先のキャッシュを現在の保存先へ移す
								if (FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))) {
									String previousPath = mStorage.getCacheDirRetry(historyBook.getId(), historyBook.getCsid());
									String currentPath = mStorage.getCacheDir();
									// 必要なファイル名、XMLファイルと表紙画像
									String[] previousStorageFileName = { "cover.png", "ibook.xml", "link.xml", "pagelink.xml", "ibook_hd.xml", "icontent.xml", "pages.xml", "filelist.xml" };
									for (int i = 0; i < previousStorageFileName.length; i++) {
										String previousFilePath = previousPath + "/" + previousStorageFileName[i];
										String currentFilePath = currentPath + "/" + previousStorageFileName[i];
										FileCache.copyFile(previousFilePath, currentFilePath, Util.getDeviceId(HistoryBookListActivity.this), historyBook.isDrm());
									}
									File previousFile = new File(previousPath);
									Util.deleteFile(previousFile);
								}
							}
						}
						// The add-book dialog is shown whether or not the book was already on the
						// shelf when OK was pressed.
						BookUtil.showAddBookDialog(HistoryBookListActivity.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								choseViewingBook(historyBook);
							}
						},null);
					}
				},null, null);
			}else{
				showOfflineAlert();
			}
		} else {
			choseViewingBook(historyBook);
		}
			}
		});
			}
		}).start();
	}

	/**
	 * Makes sure a book XML is cached, checks for server updates when online, fetches the
	 * companion XML files and then either asks to reload, offers the offline copy or opens the
	 * viewer.
	 */
	private void choseViewingBook(final HistoryBook historyBook) {
		mStorage = StorageUtil.getStorageInstance(this, historyBook.getId(), historyBook.getCsid());
		mIsRich = sharedPreferences.getBoolean(AppConstants.SP_IS_RICH, false);
		// Set before the thread starts. onStop clears it, so a stopped screen neither opens the
		// viewer nor shows a reload dialog once the downloads below have finished.
		mIsThreadRunning = true;
		final Activity activity = this;
		// The downloads and the reload run on a new thread; what they show (dialogs, the viewer)
		// is posted to mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
		// With no cached book XML: if the retry location has one, the SD-card preference is
		// flipped so storage points there. Otherwise ibook.xml is downloaded, and a failure or
		// exception shows the download-not-found dialog and ends the thread.
		if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
			//キャッシュがまだない場合(本棚に入れた瞬間かつsdcardになっている場合など)リトライ先にファイルがあれば保存先を変更する
			if (FileCache.isExists(getBookFilePathRetry(historyBook.getId(),historyBook.getCsid()))) {
				sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(activity);
				Boolean isSDCard = sharedPreferences.getBoolean(AppConstants.SP_IS_SD_CARD,
						false);
				// commit writes synchronously, so the value is stored before StorageUtil is asked
				// for storage again.
				sharedPreferences.edit()
						.putBoolean(AppConstants.SP_IS_SD_CARD, !isSDCard)
						.commit();
				//設定を変えられたのでStorageを再取得する
				mStorage = StorageUtil.getStorageInstance(activity, historyBook.getId(), historyBook.getCsid());
			}else{			
				//キャッシュがない場合はダウンロードを行う。その結果次第で挙動が変わる。
				boolean isBookXMLExists;
				try {
					// The URL is the book URL, then "ibook.xml", then the author string, joined
					// with no separator; for example "base/" gives "base/ibook.xmlX" for author
					// string "X".
					isBookXMLExists = FileCache.saveXMLFile(
							getBookFilePath(historyBook.getId()), historyBook.getBookUrl()
									+ "ibook.xml" + historyBook.getAuthorString(),
							mKey, historyBook.isDrm());
					if(!isBookXMLExists){
						mHandler.post(new Runnable() {
							public void run() {
								BookUtil.showDownloadFileNotFoundDialog(activity, null,null);
							}
						});
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							BookUtil.showDownloadFileNotFoundDialog(activity, null,null);
						}
					});
					return;
				}
			}
		}
					// Stays null when offline, because reloadBook is skipped; a null result later
					// leads to the offline-copy dialog.
					BookReloadResult bookReloadResult = null;

						showStandByImage();
						try {
							final String bookId = historyBook.getId();
							final int bookCsid = historyBook.getCsid();
							// 未読時の処理
							if (!historyBook.isReaded()) {
								if (!historyBook.isInBookShelf()) {
									historyBook.setSortNo(0);
									historyBook.setBookGroupId(0);
									// shelfの処理
									historyBook.setIsInBookShelf(true);
									mHistoryBookModel
											.updateHistoryBook(historyBook);
								}
								if (NetworkUtil.isConnected(HistoryBookListActivity.this)) {
									// Assigned before the post, so the posted
									// showReadingModeSelectDialog finds the book.
									mHistoryBookForReloadConfirmed = historyBook;
									mHandler.post(new Runnable() {
										public void run() {
											showReadingModeSelectDialog(null);
										}
									});
								} else {
									mHandler.post(new Runnable() {
										public void run() {
											showOfflineAlert();
										}
									});
								}
								return;
							}

							//ネットが繋がっている場合はチェック処理を行う
							//繋がっていない場合はキャッシュから開く
							if (NetworkUtil.isConnected(HistoryBookListActivity.this)) {
								// Compares the server's book with the cache; isContentsReloaded on
								// the result decides whether to ask about reloading.
								bookReloadResult = BookUtil.reloadBook(
										HistoryBookListActivity.this,
										mStorage,
										historyBook.getBookUrl(),
										historyBook.getId(),
										historyBook.getCsid(),
										historyBook.getAuthorString(),
										getBookFilePath(bookId),
										mKey);
							}
							// A false result is treated as the book not existing on the server,
							// and the open stops with a dialog.
							boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(bookId), historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
							if (!isBookXMLExists) {
								//XMLが存在していない　＝　選択しているファイルが存在しない
								hideStandByImage();
								mHandler.post(new Runnable() {
									public void run() {
										HistoryBookListActivity.this.showFileNotFoundDialog();
									}
								});
								return;
							}
							// Parsed with the device key and DRM flag, and only the first entry is
							// used. An empty total marks the book as unusable.
							ArrayList<Book> mBooks = new BookXMLParser().parse(getBookFilePath(bookId), mKey, historyBook.isDrm());
							if ("".equals(mBooks.get(0).getTotal())) {
								hideStandByImage();
								mHandler.post(new Runnable() {
									public void run() {
										HistoryBookListActivity.this.showFileNotFoundDialog();
									}
								});
								return;
							}
							// Saving these flags lets ClickEvent's offline check and
							// transitionToViewer's view mode rely on the history record.
							historyBook.setHavingDownloadMode(mBooks.get(0).getIsHavingDownloadMode());
							historyBook.setHavingisNoCache(mBooks.get(0).getIsHavingNoCache());
							mHistoryBookModel.updateHistoryBook(historyBook);
							// The HD XML sits under an "ipad/" subpath of the book URL.
							if (!mBooks.get(0).getZoomsdFolder().equals("")) {
								FileCache.saveXMLFile(getHDBookFilePath(), historyBook.getBookUrl() + "ipad/" + "ibook.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
							}
							// The remaining XML files are fetched into the cache; their results
							// are not checked, unlike the book XML.
							FileCache.saveXMLFile(getLinkFilePath(bookId), historyBook.getBookUrl() + "link.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());

							FileCache.saveXMLFile(getPageLinkFilePath(bookId), historyBook.getBookUrl() + "pagelink.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());

							FileCache.saveXMLFile(getContentFilePath(bookId), historyBook.getBookUrl() + "icontent.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
							FileCache.saveXMLFile(getPagesFilePath(bookId), historyBook.getBookUrl() + "pages.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
							FileCache.saveXMLFile(getFileListLinkFilePath(bookId), historyBook.getBookUrl() + "filelist.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
							// SystemFileをダウンロードするタスクを生成
							boolean isDownloadMode = false;
							// The task receives the link, pagelink, pages and filelist paths and
							// reports back through this activity's SystemFileDownloadable
							// callback; download mode is passed as false.
							SystemFileDownloadTask systemTask = new SystemFileDownloadTask((SystemFileDownloadable) activity, getLinkFilePath(bookId), getPageLinkFilePath(bookId), getPagesFilePath(bookId), getFileListLinkFilePath(bookId), historyBook.getBookUrl(), bookId, bookCsid, mStorage, historyBook.getAuthorString(), mKey, isDownloadMode, historyBook.isDrm());
							systemTask.execute();
						} catch (Exception e) {
							// On any exception, a cached book XML means the book can still be
							// opened offline; without one only a failure dialog is left.
							if (FileCache.isExists(getBookFilePath(historyBook.getId()))) {
								showServerContentsNotFoundDialog(historyBook);
							} else {
								//ファイルがないけどexceptionが出る場合
								hideStandByImage();
								mHandler.post(new Runnable() {
									public void run() {
										HistoryBookListActivity.this.showServerRequestFailureDialog();
									}
								});
							}
							return;
						}
						// onStop clears the flag, so a screen stopped during the downloads shows
						// no dialog and opens no viewer.
						if (!mIsThreadRunning) {
							hideStandByImage();
							return;
						}
						// A null result means no reload check ran or it returned nothing; the user
						// is offered the cached copy.
						if (bookReloadResult == null) {
							showServerContentsNotFoundDialog(historyBook);
						} else if (bookReloadResult.isContentsReloaded()) {
							mHandler.post(new Runnable() {
								public void run() {
									BookUtil.showReloadConfirmDialog(activity,
											(BookReloadConfirmable) activity);
								}
							});
							// The reload resets the downloaded file count to "0", and the book is
							// stored for BookReloadConfirmed.
							historyBook.setDownloadedFileCount("0");
							mHistoryBookModel.updateHistoryBook(historyBook);
							mHistoryBookForReloadConfirmed = historyBook;
						} else {
							// 値が変更されていない場合のみ
							if (!historyBook.isInBookShelf()) {
								historyBook.setBookGroupId(0);
								historyBook.setIsInBookShelf(true);
							}
							// When nothing changed, the history date is refreshed, so the book
							// moves to the top of the descending list.
							historyBook.setHistory_date(Util.getCurrentTime());
							mHistoryBookModel.updateHistoryBook(historyBook);
							if (!historyBook.isHavingDownloadMode()) {
								mHandler.post(new Runnable() {
									public void run() {
										transitionToViewer(historyBook);
									}
								});
							} else {
								mHandler.post(new Runnable() {
									public void run() {
										transitionToViewer(historyBook);
									}
								});
							}
							return;
						}

			}

		}).start();
	}
	
	/**
	 * OK and cancel only close the dialog; nothing else is reset, including the stand-by screen.
	 */
	private void showServerRequestFailureDialog() {
		// 書籍の取得に失敗し、キャッシュもない場合
		System.out.println("historybooklist11");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistoryBookListActivity.this);
		alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		alertDialogBuilder.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
		alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	/**
	 * 待ち画像表示
	 */
	public void showStandByImage() {
		if ( getCurrentFocus () != null ) {
			InputMethodManager mgr = (InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE );
			mgr.hideSoftInputFromWindow ( getCurrentFocus ().getWindowToken (), 0 );
		}
		mHandler.post(new Runnable() {
			public void run() {
				mIsShowStandByImage = true;
				// 元画面の表示を消す
				findViewById(R.id.history_book_list_layout_main).setVisibility(
						View.GONE);
				// 待ち画面の表示
				findViewById(R.id.history_book_list_stand_by_layout)
						.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 待ち画像非表示
	 */
	public void hideStandByImage() {
		// The swap is posted, so calls from worker threads in choseViewingBook are applied on the
		// UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				mIsShowStandByImage = false;
				// 元画面の表示
				RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.history_book_list_layout_main);
				mainLayout.setVisibility(View.VISIBLE);

				findViewById(R.id.history_book_list_stand_by_layout)
						.setVisibility(View.GONE);
			}
		});
	}


	/**
	 * 対象のファイルがサーバー上に存在しない場合
	 * 
	 */
	private void showFileNotFoundDialog() {
		System.out.println("historybooklist22");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistoryBookListActivity.this);
		alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
		alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Offers to open the cached copy. OK refreshes the history date and then shows the online
	 * dialog for books without download mode, or opens the viewer for those with it. Cancelling
	 * only hides the stand-by screen.
	 */
	private void showServerContentsNotFoundDialog(final HistoryBook histBook) {
		mIsRich = sharedPreferences.getBoolean(AppConstants.SP_IS_RICH, false);
		final Activity activity = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity);
				alertDialogBuilder
						.setMessage(R.string.util_outer_alert_view_at_offline);
				alertDialogBuilder.setPositiveButton(R.string.util_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 更新日時
								histBook.setHistory_date(Util
										.getCurrentTime());
								mHistoryBookModel
										.updateHistoryBook(histBook);
								if (!histBook.isHavingDownloadMode()) {
									showAfterOnclickOnlineDialog(histBook);
								} else {
									transitionToViewer(histBook);
								}
							}
						});
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hideStandByImage();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
	/**
	 * OK stores RESULT_OFFLINE as this activity's result for its caller and hides the stand-by
	 * screen.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
		builder.setPositiveButton(R.string.util_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(AppConstants.RESULT_OFFLINE);
						hideStandByImage();
					}
				});
		builder.show();
	}

	/**
	 * Configures a Viewer from the history record and the book's storage, then starts it.
	 */
	private void transitionToViewer(HistoryBook historyBook) {
		// Viewer起動
		Viewer viewer = new Viewer(this);
		mStorage = StorageUtil.getStorageInstance(this, historyBook.getId(), historyBook.getCsid());
		
		// Unlike the other reads of this preference, the default here is true.
		boolean isRich = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AppConstants.SP_IS_RICH, true);
		// Turn style is 1 when the rich flag is set and 2 otherwise.
		if(isRich) viewer.setTurnStyle(1);
		else viewer.setTurnStyle(2);
		
		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setBookId(historyBook.getId());
		viewer.setBookCsid(historyBook.getCsid());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
		// The cache directory comes from storage rebuilt just above for this book's id and csid.
		viewer.setBookPath(mStorage.getCacheDir());
	
		// contents mode download mode
		if (historyBook.isHavingDownloadMode()) {
			// View mode is 3 for books with download mode and 5 for the rest.
			viewer.setViewMode(3);
		} else {
			viewer.setViewMode(5);
		}

		// ダウンロード進行状態を受け取るクラスを渡す
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(historyBook.isSpread());
		AppInfo.setStatusBarHeight(Util.getStatusBarHeight());
		try {
			// A Viewer_Exception is only printed; no dialog is shown and the stand-by screen stays
			// as it was.
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public  void onStop() {
		super.onStop();
		// Tells any choseViewingBook thread still running to stop before its reload or viewer
		// step.
		mIsThreadRunning = false;
	}
	@Override
	public void systemFileDownloaded(Boolean result) {
	
	}
	/*
	 * ノーキャッシュの書籍の場合 履歴書籍の更新日時をセットする
	 */
	public void noCache(final Book book) {
		// Marks the stored book read with the current date, fills it from the parsed Book with the
		// download-mode argument false, saves it, then shows the online dialog or opens the viewer
		// depending on the record's download-mode flag.
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		// historyに既読情報を
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(
				mHistoryBookForReloadConfirmed, book, false,
				true);
		mHistoryBookModel
				.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/*
	 * ダウンロードモードの書籍の場合 履歴書籍の更新日時をセットする
	 */
	public void downloadModeSelected(final Book book) {
		// Same as noCache except that setHistoryBookData gets true for its third argument.
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);

		mHistoryBookModel.setHistoryBookData(
				mHistoryBookForReloadConfirmed, book, true,
				true);
		mHistoryBookModel
				.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		// コンテンツモードダイヤログを出す
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	@Override
	public void BookReloadConfirmed() {
		BookReloadResult bookReloadResult = null;
		showReadingModeSelectDialog(bookReloadResult);
	}
	
	/**
	 * Parses the cached book XML of the stored book, so that XML must already exist. The first
	 * entry's no-cache flag chooses between noCache and downloadModeSelected.
	 */
	private void showReadingModeSelectDialog(BookReloadResult bookReloadResult) {
		Book book = new BookXMLParser().parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, mHistoryBookForReloadConfirmed.isDrm()).get(0);

		if (book.getIsHavingNoCache()) {
			noCache(book);
		} else {
			downloadModeSelected(book);
		}
	}
	 
	private void setTranslationToBookShelfButtonClickEvent() {
	}

	private void setTranslationToLatestBookListButtonClickEvent() {
	}

	private void setTranslationToCategoryBookListButtonClickEvent() {
	}

	/**
	 * The company button opens the shop URL inside BookRegisterTopActivity; this screen stays open
	 * underneath.
	 */
	private void setTranslationToCompanyNameBookListButtonClickEvent() {
		// ボトムボタンを設定
		ImageButton companyNameBookButton = (ImageButton) this
				.findViewById(R.id.company);
		companyNameBookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						BookRegisterTopActivity.class);
				intent.putExtra(AppConstants.EXTRA_URL, getResources().getString(R.string.shop_url));
				intent.putExtra(AppConstants.EXTRA_TITLE, getResources().getString(
								R.string.util_outer_label_companyname_regist_title));
				startActivity(intent);
			}
		});

	}

	private void setTranslationToIdPassAddBookButtonClickEvent() {
	}

	/**
	 * The config screen receives the current web search word.
	 */
	private void setTranslationToConfigButtonClickEvent() {
		// ボトムボタンを設定
		ImageButton translationConfigButton = (ImageButton) this
				.findViewById(R.id.sheding);

		translationConfigButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 設定画面へ遷移する
				Intent intent = new Intent(getApplicationContext(),
						ConfigActivity.class);
				intent.putExtra("searchWord", mSearchWordOnWeb);
				startActivity(intent);
			}
		});
	}

	private void setDisplayConfigButtonClickEvent() {

		// ボトムボタンを設定
		ImageButton displayConfigButton = (ImageButton) this
				.findViewById(R.id.displayconfig_button);

		displayConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDisplayConfigDialog();
			}
		});
	}

	/**
	 * Only the plain up and down buttons get listeners. Each click swaps the four images, sets
	 * mShowOrder and rebuilds the list.
	 */
	private void setSortButtonClickEvent() {

		// ボトムボタンを設定
		final ImageButton sortUp = (ImageButton) this
				.findViewById(R.id.sortbutton_up);
		final ImageButton sortUpSelected = (ImageButton) this
				.findViewById(R.id.sortbutton_up_selected);
		final ImageButton sortDown = (ImageButton) this
				.findViewById(R.id.sortbutton_down);
		final ImageButton sortDownSelected = (ImageButton) this
				.findViewById(R.id.sortbutton_down_selected);

		sortUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sortUp.setVisibility(View.INVISIBLE);
				sortUpSelected.setVisibility(View.VISIBLE);
				sortDown.setVisibility(View.VISIBLE);
				sortDownSelected.setVisibility(View.INVISIBLE);

				mShowOrder = ShowOrder.AscendingDate;
				setHistoryBookList();
			}
		});

		sortDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sortUp.setVisibility(View.VISIBLE);
				sortUpSelected.setVisibility(View.INVISIBLE);
				sortDown.setVisibility(View.INVISIBLE);
				sortDownSelected.setVisibility(View.VISIBLE);

				mShowOrder = ShowOrder.DecendingDate;
				setHistoryBookList();
			}
		});
	}

	/**
	 * Item 0 opens the shelf and item 1 the book list; both finish this screen. Item 2, the
	 * history list, matches no case and only closes the dialog.
	 */
	private void showDisplayConfigDialog() {

		// ダイアログのリストを準備します。
		final String DIALOG_ITEM[] = {
				getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
				getString(R.string.util_outer_alert_displayconfig_booklist_item),
				getString(R.string.util_outer_alert_displayconfig_historybook_item) };

		// AlertDialogを生成します。
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				HistoryBookListActivity.this);
		// アラートダイアログのタイトルを設定します。
		alertDialogBuilder.setTitle(AppInfo
				.getString("util_outer_label_displayconfig_dialogtitle"));
		alertDialogBuilder.setItems(DIALOG_ITEM,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(getApplicationContext(),
									BookShelfActivity.class);
							intent.putExtra("book_group_id", 0);
							intent.putExtra("searchWord", mSearchWordOnWeb);
				            intent.putExtra("CalledClass", CLASS_NAME);
							startActivity(intent);
							finish();
						} else if (which == 1) {
							Intent intent = new Intent(getApplicationContext(),
									BookListActivity.class);
							intent.putExtra("book_group_id", 0);
							intent.putExtra("searchWord", mSearchWordOnWeb);
							startActivity(intent);
							finish();
						}
					}
				});
		alertDialogBuilder.setNegativeButton(getString(R.string.util_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.create().show();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_RETURN_FROM_REGIST updates the word, and that result must come with a data
    	// intent. A null word becomes "".
    	if(resultCode == AppConstants.RESULT_RETURN_FROM_REGIST) {
    		mSearchWordOnWeb = data.getStringExtra("searchWord");
    		if (mSearchWordOnWeb == null)
    			mSearchWordOnWeb = "";
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back finishes the screen directly and returns false; every other key goes to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * オンライン接続時に表示されるダイヤログ
	 */
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {
		// The dialog, and the viewer it opens, appear only when connected; offline the call does
		// nothing.
		if (NetworkUtil.isConnected(getApplicationContext())) {
			// オンライン接続時に起動するダイヤログ
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppInfo
					.getStringIdentifier("util_outer_alert_addbook_at_online"));
			builder.setPositiveButton(R.string.util_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							transitionToViewer(historyBook);
						}
					});
			builder.create();
			builder.show();
		}
	}

	/**
	 * Used by ClickEvent for books without download mode when there is no connection; OK only
	 * dismisses it.
	 */
	public void showAfterOnclickOfflineDialog() {
		// オフライン接続時に起動するダイヤログ
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppInfo
				.getStringIdentifier("util_outer_alert_addbook_at_offline"));
		builder.setPositiveButton(R.string.util_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create();
		builder.show();
	}



	/**
	 * Matches the tapped BookBean to a history entry by id and csid. Books without download mode
	 * get the offline dialog when there is no connection; the rest go to onBookImageClicked.
	 */
	public class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			BookBean bookBean = (BookBean) mAdapter.getItem(position);
			for(HistoryBook historyBook: mHistoryBooks){
				if (historyBook.getId().equals( bookBean.getId()) &&
						historyBook.getCsid() == bookBean.getBookCsid()) {
					// ダウンロードモードでない本はオフライン時に開けない
					if (!historyBook.isHavingDownloadMode()
							&& !NetworkUtil.isConnected(getApplicationContext())) {
						showAfterOnclickOfflineDialog();
					} else {
						onBookImageClicked(historyBook);
					}
					// Stops at the first match, so duplicate entries never open the same book
					// twice.
					break;
				}
			}
		}
	}
}
