/*
 * Shows a web page whose URL and title come from the launching intent, and wires the back,
 * forward, refresh and bottom-bar buttons around that WebView. Links using the app's own scheme
 * either close the screen, open settings, or are handed to other apps. Those apps report back
 * through onActivityResult, which asks the user, reads the added book's ibook.xml, updates its
 * history record and starts the Viewer. A connectivity receiver, registered in onResume and
 * removed in onPause, keeps mIsConnected current for link handling. onStart must run before any
 * result dialog is answered, because it sets up mHistoryBookModel and mSharedPreferences.
 */
package com.ixrenex.ixrenex.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.util.BookReloadConfirmable;
import com.ixrenex.ixrenex.util.BookUtil;
import com.ixrenex.ixrenex.util.StorageUtil;
import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.view.CustomWebView;

/**
 * Implements BookReloadConfirmable so the reload dialog shown by BookUtil can call back into
 * BookReloadConfirmed.
 */
public class BookRegisterTopActivity extends
		ActiBookBaseActivity implements BookReloadConfirmable {
	
	protected String mUrl;
	CustomWebView mWebView;
	/**
	 * Checked by the company_selected click handler, which only relaunches the shop page when this
	 * is true.
	 */
	private boolean mIsChangeViewPage = false;
	private String mTitle;
	/**
	 * Never left null: onCreate replaces a missing search word extra with an empty string.
	 */
	private String mSearchWord = "";
	/**
	 * Device id, passed to BookXMLParser as the key for reading a book's ibook.xml.
	 */
	private String mKey;

	// 書籍詳細ページからの呼び出しのクラス
	private String mCalledClassName;
	
	/**
	 * Intent extra keys read by this activity; the shop button writes its URL and title under the
	 * AppConstants keys instead.
	 */
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_PAGE_NO = "pageNo";
	public static final String EXTRA_CATEGORY_ID = "categoryId";
	public static final String EXTRA_CATEGORY_NAME = "categoryName";
	public static final String EXTRA_COMPANY_ID = "companyId";
	public static final String EXTRA_COMPANY_NAME = "companyName";
	public static final String EXTRA_SEARCH_WORD = "searchWord";
	
	private BroadcastReceiver mConnectivityReceiver = null;
	/**
	 * Starts true, is set false in onCreate when there is no active network, and is then kept
	 * current by mConnectivityReceiver; shouldOverrideUrlLoading reads it before handing links to
	 * other apps.
	 */
	private boolean  mIsConnected = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookregist);
		mKey = Util.getDeviceId(BookRegisterTopActivity.this);

		// インテントから、遷移先URLを取得
		Intent intent = getIntent();
		// The URL extra is required, because the escaped-ampersand replacement is called on it
		// directly.
		String url = intent.getStringExtra(EXTRA_URL);
		
		// Compared below with the latest-book title resource to decide which bottom-bar icon is
		// shown as selected.
		mTitle = intent.getStringExtra(EXTRA_TITLE);
		
		// エスケープされた&を元に戻す
		url = url.replaceAll("&amp;", "&");

        mSearchWord = intent.getStringExtra(EXTRA_SEARCH_WORD);
        if(mSearchWord == null) {
            mSearchWord = "";
        }
		
		// どのクラスからのBookRegisterTopActivityの呼び出しか判別するためのクラス名
		mCalledClassName = intent.getStringExtra("CalledClass");
		
		mIsChangeViewPage = false;
		
		// ボトムバーのWebページ選択アイコン状態を解除
		ImageView selected;
		// By default the selected-home marker is hidden and the shelf button is shown; the block
		// below swaps the two.
		selected = (ImageView)findViewById(R.id.home_selected);
		selected.setVisibility(View.INVISIBLE);
		
		ImageButton toShelf = (ImageButton)findViewById(R.id.home_button);
		toShelf.setVisibility(View.VISIBLE);
		
		// For example, when the title extra equals util_outer_label_latestbook_regist_title, the
		// shelf button is hidden and home_selected is shown.
		if (mTitle.equals(getString(R.string.util_outer_label_latestbook_regist_title))) {
			selected = (ImageView)findViewById(R.id.home_selected);
			toShelf.setVisibility(View.INVISIBLE);
			selected.setVisibility(View.VISIBLE);
		}
		
		mWebView = (CustomWebView)findViewById(R.id.webview);
		// Overview mode together with a wide viewport makes the page start zoomed out to fit the
		// screen width.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// インターフェース追加
		mWebView.addJavascriptInterface(new JavaScriptBridge(), "bridge");
		// スクロールバーをコンテンツ上に重ねて表示する
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		final ImageView historyback;
        final ImageView historynext;
		historyback = (ImageView)findViewById(R.id.historyback);
		historynext = (ImageView)findViewById(R.id.historynext);
        // Goes back when history allows it, otherwise greys the back icon; the forward icon is
        // updated in the same click.
        historyback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mWebView.canGoBack()){
					mWebView.goBack();
				} else {
					historyback.setBackgroundResource(R.drawable.historyback_disabled);
				}
				if(!mWebView.canGoForward()) {
					historynext.setBackgroundResource(R.drawable.historynext_disable);
				}else {
					historynext.setBackgroundResource(R.xml.historynext);
				}
			}
		});
		
        // Mirrors the back handler: goes forward when possible, otherwise greys the forward icon,
        // then updates the back icon.
        historynext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mWebView.canGoForward()){
					mWebView.goForward();
				}else{
					historynext.setBackgroundResource(R.drawable.historynext_disable);
				}
				if(!mWebView.canGoBack()) {
					historyback.setBackgroundResource(R.drawable.historyback_disabled);
				}else {
					historyback.setBackgroundResource(R.xml.historyback);
				}
				
				
			}
		});
      
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!mWebView.canGoForward()){
					historynext.setBackgroundResource(R.drawable.historynext_disable);
				}else {
					historynext.setBackgroundResource(R.xml.historynext);
				}
				if(!mWebView.canGoBack()){
					historyback.setBackgroundResource(R.drawable.historyback_disabled);
				} else{
					historyback.setBackgroundResource(R.xml.historyback);
				}         
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// For example, "<scheme>:///return_add_book" closes this screen, and
				// "<scheme>:///return_set" opens ConfigActivity.
				if(url.equals(getString(R.string.scheme) + ":///return_add_book")){ // ブックレジスト画面を閉じる
					finish();
					return true;
				} else if (url.equals(getString(R.string.scheme) + ":///return_set")){ // 設定
					Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
					// Started with request code 0, the same code onActivityResult checks, and this
					// screen is finished right after.
					startActivityForResult(intent, 0);
					finish();
					return true;
				} else if (url.startsWith("mailto:") || // メーラー起動リクエスト
						   url.startsWith("tel:") || // 電話アプリ起動リクェスト
				           url.startsWith(getString(R.string.scheme) + ":")) { // 独自スキーマ
					
					// When online, mailto:, tel: and other app-scheme links go to ACTION_VIEW with
					// request code 0, so the book-add result codes come back to onActivityResult.
					// When offline, the offline alert is shown and the page is blanked.
					if (mIsConnected){
					    System.out.println("url====" + url.toString());
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivityForResult(intent, 0);
					} else {
						showOfflineAlert();
						view.loadUrl("about:blank");
					}
					return true;
				}
				// Returning false lets the WebView load ordinary links itself.
				return false;
			}
		});
		
		//WebViewがキーイベントを処理する
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		// ブラウザ機能を使うために
		// JavaScript を有効化
		mWebView.getSettings().setJavaScriptEnabled(true);
		// ネットワークにつながっているかどうかを確認する
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		// A null active network counts as offline: the alert is shown and about:blank is loaded
		// instead of the requested URL.
		if (cm.getActiveNetworkInfo() == null) {
			mIsConnected = false;
			showOfflineAlert();
			url = "about:blank";
		}	
		
		mWebView.loadUrl(url);
		
		// 拡大・縮小設定を有効に
		mWebView.getSettings().setBuiltInZoomControls(true);
		
		setTranslationToBookShelfButtonClickEvent();

		setTranslationToLatestBookListButtonClickEvent();

		setTranslationToConfigButtonClickEvent();
		
		// Sets the initial state of the arrows; onPageFinished corrects them once the first page
		// has loaded.
		if (mWebView.canGoBack() == false){
		    historyback.setBackgroundResource(R.drawable.historyback_disabled);
		}
		
		if(mWebView.canGoForward() == false) {
		    historynext.setBackgroundResource(R.drawable.historynext_disable);
		}
		
		// 更新ボタンの処理
		ImageView refresh;
        refresh = (ImageView)findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
	}
	
	/**
	 * オフラインアラートを表示
	 */
	public void showOfflineAlert() {
		// Pressing OK sets RESULT_OFFLINE before finishing, so the launching activity learns why
		// this screen closed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
    			setResult(AppConstants.RESULT_OFFLINE);
                finish();
			}
		});
		builder.show();
	}

	@Override
    public void onStart() {
        super.onStart();
        // Builds storage from the intent's book path extra; showReadingModeSelectDialog and
        // transitionToViewer later replace it with storage for the added book.
        mStorage = StorageUtil.getStorageInstance(BookRegisterTopActivity.this, getIntent().getStringExtra(AppConstants.EXTRA_BOOK_PATH), 1);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BookRegisterTopActivity.this);
        // Loaded here rather than in onCreate; noCache, downloadModeSelected and
        // transitionToViewer all depend on these being set.
        mHistoryBookModel    = HistoryBookModel.getInstance(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
		// resume them.
		mWebView.pauseTimers();
		
		// When the activity is finishing, the page is blanked and the layout is swapped for an
		// empty FrameLayout, detaching the WebView.
		if (isFinishing()) {
			mWebView.loadUrl("about:blank");
			setContentView(new FrameLayout(this));
		}
		
		// ネットワークの接続状態が変化したことを検知するためのレシーバーの登録解除
		unregisterReceiver(mConnectivityReceiver);
		// Cleared so that the next onResume registers a fresh receiver; registration and removal
		// must stay paired across onResume and onPause.
		mConnectivityReceiver = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mWebView.resumeTimers();
		
		// ネットワークの接続状態が変化したことを検知するレシーバーを登録
		mConnectivityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				
				// A connected network sets mIsConnected; a lost connection clears it, so later
				// links show the offline alert.
				if(ni.isConnected()){
					mIsConnected = true;
				} else {
					mIsConnected = false;
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		
		// レシーバーを登録します
		registerReceiver(mConnectivityReceiver, filter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Request code 0 covers both ConfigActivity and the ACTION_VIEW launches started from link
		// handling.
		if (requestCode == 0) {
			// The "add" and "added" result codes show the same question. Yes continues with
			// showReadingModeSelectDialog(data); No only closes the dialog.
			if (resultCode == AppConstants.RESULT_BOOK_ADD_DIALOG) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookRegisterTopActivity.this);
				alertDialogBuilder
					.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message))
					.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showReadingModeSelectDialog(data);
						}
					})
					.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}
					});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else 
				if (resultCode == AppConstants.RESULT_BOOK_ADDED_DIALOG){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookRegisterTopActivity.this);
				alertDialogBuilder
					.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message))
					.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showReadingModeSelectDialog(data);
						}
					})
					.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else if (resultCode == AppConstants.RESULT_BOOK_RELOAD_DIALOG) {
                // Looks up the history record by book id and csid, using DEFAULT_CSID when the
                // csid extra is missing. Confirming the reload dialog then calls
                // BookReloadConfirmed, which reuses this record.
                HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
                mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra(AppConstants.EXTRA_BOOK_ID), data.getIntExtra(AppConstants.EXTRA_BOOK_CSID, AppConstants.DEFAULT_CSID));
                // ダイアログ表示
		        BookUtil.showReloadConfirmDialog(BookRegisterTopActivity.this, BookRegisterTopActivity.this);
			}
		}
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * トランスレーションボタンの書棚に切り替えるボタンのクリックイベント処理
	 */
	private void setTranslationToBookShelfButtonClickEvent() {
		// The home button only finishes this screen, returning to whatever launched it.
		ImageView listButton = (ImageView)findViewById(R.id.home_button);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BookRegisterTopActivity.this.finish();
			}
		});

	}
	
	/**
	 * トランスレーションボタンの最新書籍リストに切り替えるボタンのクリックイベント処理
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
		ImageButton latestBookButton = (ImageButton)findViewById(R.id.company);
		latestBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				System.out.println("663latestbook");
				// Relaunches this activity on the shop URL with the company title, passing on
				// CalledClass, then finishes this one so the two instances do not stack.
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				intent.putExtra(
						AppConstants.EXTRA_URL, getResources().getString(R.string.shop_url));
				intent.putExtra(
						AppConstants.EXTRA_TITLE, getResources().getString(R.string.util_outer_label_companyname_regist_title));
				intent.putExtra("CalledClass", mCalledClassName);
				startActivity(intent);
				
				BookRegisterTopActivity.this.finish();
			}
		});
		// The selected company icon only relaunches when mIsChangeViewPage is true; otherwise the
		// tap does nothing.
		ImageView selected = (ImageView)findViewById(R.id.company_selected);
			selected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("679latestbook_selected");
						if (mIsChangeViewPage) {
    						Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
    						intent.putExtra(
    								EXTRA_URL, getResources().getString(R.string.shop_url));
    						intent.putExtra(
    								EXTRA_TITLE, getResources().getString(R.string.util_outer_label_companyname_regist_title));
    						intent.putExtra("CalledClass", mCalledClassName);
    						startActivity(intent);
    						
    						BookRegisterTopActivity.this.finish();
					    }
					}
				});
	}
	/**
	 * トランスレーションボタンの設定ボタンのクリックイベント処理
	 */
	private void setTranslationToConfigButtonClickEvent() {
		ImageButton translationConfigButton = (ImageButton)findViewById(R.id.sheding);
		translationConfigButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Opens settings and closes this page, unlike the WebView's return_set
						// link, which launches ConfigActivity for a result.
						Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
						startActivity(intent);
		
						BookRegisterTopActivity.this.finish();
					}
				});
	}
	
	/**
	 * Exposed to page JavaScript under the name "bridge" but declares no methods.
	 */
	final class JavaScriptBridge {
		public JavaScriptBridge() {
		}
	}
	
	
	private HistoryBookModel    mHistoryBookModel = null;
    private SharedPreferences   mSharedPreferences;
    /**
     * The book currently being added or reloaded; it is set from the result intent and read by
     * noCache, downloadModeSelected and transitionToViewer.
     */
    private HistoryBook mHistoryBookForReloadConfirmed;
    private Storage mStorage;
	
    /**
     * Given result data, reloads the history record from its id and csid; given null, as from
     * BookReloadConfirmed, it keeps the record already held. It then rebuilds storage for that
     * book, parses its cached ibook.xml with the device key and DRM flag, and uses the first Book.
     * NOCACHE books go to noCache, all others to downloadModeSelected.
     */
    private void showReadingModeSelectDialog(Intent data) {
    	// 帰ってきたインテントがある場合は、そこから書籍情報を取得
    	if (data != null) {
			HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
			mHistoryBookForReloadConfirmed = 
			    historyBookModel.getHistoryBookByBookId(data.getStringExtra(AppConstants.EXTRA_BOOK_ID), data.getIntExtra(AppConstants.EXTRA_BOOK_CSID, AppConstants.DEFAULT_CSID));
		} 
    	
    	// Storageオブジェクトを生成
    	mStorage = StorageUtil.getStorageInstance(BookRegisterTopActivity.this, 
    											mHistoryBookForReloadConfirmed.getId(),
    											1);
    			
        // 追加された書籍のibook.xmlを解析してBookオブジェクト生成
        Book book = new BookXMLParser().parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, mHistoryBookForReloadConfirmed.isDrm()).get(0);
        if (book.getIsHavingNoCache()) {
            // NOCACHEだけポップアップ表示しない
            BookRegisterTopActivity.this.noCache(book);
        } else {
            BookRegisterTopActivity.this.downloadModeSelected(book);
        }
    }
    
    /**
     * NOCACHEの書籍の処理
     * @param book
     */
    public void noCache(Book book){
        // Stamps the current time and the read flag, copies the parsed book into the record with a
        // third argument of false, and saves it. The record's download mode then chooses between
        // the online dialog and opening the Viewer directly.
        mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime()); // 購入日時&最終閲覧日時の設定
        mHistoryBookForReloadConfirmed.setReaded(true);             // 閲覧済みフラグ
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);   // 書籍情報を更新
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);               // 購入履歴を更新
        // ダウンロードモードでない場合はダイアログを表示
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
            // 追加ダイアログを表示
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        } else {
            transitionToViewer(mHistoryBookForReloadConfirmed); // Viewerへ遷移
        }
    }

    /**
     * ダウンロードモードの書籍の処理
     * @param book
     */
    public void downloadModeSelected(Book book){
        mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime()); // 購入日時&最終閲覧日時の設定
        mHistoryBookForReloadConfirmed.setReaded(true);             // 閲覧済みフラグ
        // Same steps as noCache, except that setHistoryBookData receives true as its third
        // argument.
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);    // 書籍情報を更新
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);               // 購入履歴を更新
        // ダウンロードモードでない場合はダイアログを表示
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
            // 追加ダイアログを表示
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        } else {
            transitionToViewer(mHistoryBookForReloadConfirmed); // Viewerへ遷移
        }
    }
    
	/**
	 * Viewerタイプ固有の設定を行い、Viewerを起動する
	 * 
	 * @param historyBook
	 *            書籍情報
	 */
	private void transitionToViewer(HistoryBook historyBook) {
	    // Rich mode, true by default, selects turn style 1; otherwise turn style 2 is used.
	    boolean isRich = mSharedPreferences.getBoolean(AppConstants.SP_IS_RICH, true);
		
		Viewer viewer = new Viewer(BookRegisterTopActivity.this);
		
		// Storageオブジェクトを生成
		mStorage = StorageUtil.getStorageInstance(BookRegisterTopActivity.this, historyBook.getId(), 1);
		
		if (isRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}
		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setBookId(historyBook.getId());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		
		// Viewerにダウンロード完了フラグを渡す
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
		
		// Viewerにキャッシュフォルダパスを渡す
		viewer.setBookPath(mStorage.getCacheDir());
		
		// ViewModeを設定
		if (historyBook.isHavingDownloadMode()) { // ダウンロードモードの場合
            viewer.setViewMode(3);
        } else { // NOCACHEの場合
            viewer.setViewMode(5);
        }
		
		// The Viewer receives the download listener as a class name, not as an instance.
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		
		// Two-page spread follows the SP_IS_SPREAD preference, which is off by default.
		viewer.setIsSpread(PreferenceManager.getDefaultSharedPreferences(BookRegisterTopActivity.this).getBoolean(AppConstants.SP_IS_SPREAD, false));
		
		// ViewerにステータスバーHeight情報を渡す
		AppInfo.setStatusBarHeight(Util.getStatusBarHeight());

		// Each flag is saved separately, so a book missing from both the shelf and the history
		// list is updated twice.
		if (!historyBook.isInBookShelf()) {
			historyBook.setIsInBookShelf(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		
		if (!historyBook.isInHistoryList()) {
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		
		// A Viewer_Exception is only printed; the user stays on this page.
		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 横画面改ページ時タイトルレイアウト
	 * <p>
	 * 左右ボタン表示非表示時のレイアウトの設定
	 * </p>
	 */
	private void changeTitleLayout() {
		ImageButton historyBack = (ImageButton) findViewById(R.id.historyback);
		ImageButton displayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);
		
		// When the back or display-config button is visible, the title is fitted between
		// linearLayout1 and linearLayout2. Otherwise it fills the parent, vertically centred.
		if ((historyBack != null && historyBack.getVisibility() == View.VISIBLE) ||
			(displayConfigButton != null && displayConfigButton.getVisibility() == View.VISIBLE)) {

			LinearLayout linearLayout2 = (LinearLayout)findViewById(R.id.linearLayout2);
			LinearLayout linearLayout1 = (LinearLayout)findViewById(R.id.linearLayout1);
			TextView title = (TextView) findViewById(R.id.title);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.RIGHT_OF, linearLayout1.getId());
			lp.addRule(RelativeLayout.LEFT_OF, linearLayout2.getId());
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			title.setLayoutParams(lp);
		} 
		else {
			TextView title = (TextView) findViewById(R.id.title);
			if (title != null) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				title.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * リロード after ダイアログ
	 */
    public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {
        // When offline, nothing is shown and the Viewer is not started for this book.
        if (NetworkUtil.isConnected(this.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BookRegisterTopActivity.this);
            // The message resource is looked up by name through AppInfo rather than referenced
            // through R.
            builder.setMessage(AppInfo.getStringIdentifier("addbook_at_online"));
            builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    transitionToViewer(historyBook);
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * 書籍のibook.xmlのパスを返す
     */
    private final String getBookFilePath(String bookId) {
        // The path comes from mStorage, so storage must already be built for the book, as
        // showReadingModeSelectDialog does just before calling this.
        return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
    }    

    /**
     * Called when the reload dialog is confirmed; passing null makes showReadingModeSelectDialog
     * use the record set in onActivityResult.
     */
    @Override
    public void BookReloadConfirmed() {
        // Viewerに渡す
        showReadingModeSelectDialog(null);
    }
}
