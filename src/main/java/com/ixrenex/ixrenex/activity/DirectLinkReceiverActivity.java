/*
 * Turns a book link into a request for BookRegisterActivity and, once that activity answers, opens
 * the book in the Viewer. The link comes either from an external VIEW intent, whose parameters are
 * read from the URI query, or from an internal intent, whose extras are copied across.
 * onActivityResult branches on the result code: it shows a confirmation dialog, finishes, asks
 * whether to reload, or passes the result back to the caller. On the reading path,
 * showReadingModeSelectDialog resolves the history record and storage and parses the book XML.
 * noCache or downloadModeSelected then updates the history record, and transitionToViewer
 * configures and starts the Viewer and finishes.
 */
package com.ixrenex.ixrenex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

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

public class DirectLinkReceiverActivity extends ActiBookBaseActivity implements BookReloadConfirmable {

	private SharedPreferences mSharedPreferences;
	private HistoryBookModel mHistoryBookModel;
	/**
	 * Whether the book is a contents book; read from the launching intent and later overwritten by
	 * the registration result, it decides whether confirmation dialogs are skipped and whether the
	 * status bar height is set.
	 */
	private Boolean mIsContentsBook = false;
	/**
	 * The history record on which the reading path works; it must be set before
	 * showReadingModeSelectDialog(null) runs, which only the reload branch of onActivityResult
	 * guarantees.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;

	private String mKey;

	private Storage mStorage;
	/**
	 * Page to open, filled from the registration result; stays -1 when the result carries no
	 * intent or no page extra.
	 */
	private int mPageNo = -1;
	private String mSearchWord = "";

	private static Handler mHandler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);

        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		mKey = Util.getDeviceId(DirectLinkReceiverActivity.this);

		Intent intent = getIntent();

		// An external VIEW link is handled as a link only when this flag is false; any other
		// launch falls to the internal-extras branch.
		mIsContentsBook = intent.getBooleanExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, false);

		String action = intent.getAction();

		//外部リンクから飛んできた場合
		if(Intent.ACTION_VIEW.equals(action) && mIsContentsBook == false) {
			try {
				String data = getIntent().getDataString();
				String scheme = getIntent().getScheme();
				Uri uri = Uri.parse(data.replace(scheme+":///", "http://?"));

				//authorStringを生成
				String authorString = BookUtil.initAuthorString(uri);

				// The csid is optional; it is added as an int extra only when present, non-empty
				// and numeric.
				String csid = uri.getQueryParameter("csid");

				Intent registIntent = new Intent(this.getApplicationContext(), BookRegisterActivity.class);

				//直URL登録時専用のIntent
				registIntent.putExtra("isDirect", true);

				registIntent.putExtra("id", uri.getQueryParameter("bid"));
				registIntent.putExtra(AppConstants.EXTRA_BOOK_PASS, uri.getQueryParameter("pwd"));	//パスワード処理

				//先にこちらから型をチェックする
				if (csid != null && !"".equals(csid)) {
					try {
						//文字から数字に変換できない場合は例外を投げる
						registIntent.putExtra(AppConstants.EXTRA_BOOK_CSID, Integer.valueOf(csid));
					} catch (NumberFormatException e) {
						// A non-numeric csid is logged and the extra is left unset, so
						// registration continues without it.
						e.printStackTrace();
					}
				}
				System.out.println("url======="+Util.decodeUrl(uri.getQueryParameter("urlprm")));
				// urlprm is decoded once here in addition to the query decoding done by Uri.
				registIntent.putExtra(AppConstants.EXTRA_URL, Util.decodeUrl(uri.getQueryParameter("urlprm")));

				//userID, groupIDを渡す
				registIntent.putExtra(AppConstants.EXTRA_USER_ID, uri.getQueryParameter("uid"));
				registIntent.putExtra(AppConstants.EXTRA_USERGROUP_ID, uri.getQueryParameter("gid"));
				//開きたいページも一緒に渡す
				if (uri.getQueryParameter("pageno") != null) {
					try {
						//文字から数字に変換できない場合は例外を投げる
						registIntent.putExtra(AppConstants.EXTRA_PAGE_NO, Integer.valueOf(uri.getQueryParameter("pageno")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				//keywordも一緒に渡す
				if (uri.getQueryParameter("keyword") != null) {
					registIntent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, Uri.decode(uri.getQueryParameter("keyword")));
				}

				registIntent.putExtra("authorString", authorString);

				// Request code 0 is the only one onActivityResult handles.
				startActivityForResult(registIntent, 0);
			} catch (Exception e) {
				//パラメータ不足でエラーの場合は読み込み画面を閉じる
				e.printStackTrace();
				// Any failure while reading the link closes this loading screen instead of leaving
				// it open.
				finish();
			}
		}else{	//内部リンクから飛んできた場合
			Intent registIntent = new Intent(this.getApplicationContext(), BookRegisterActivity.class);

			registIntent.putExtra(AppConstants.EXTRA_BOOK_URL, intent.getStringExtra(AppConstants.EXTRA_BOOK_URL));
			registIntent.putExtra("id", intent.getStringExtra(AppConstants.EXTRA_BOOK_ID));
			registIntent.putExtra(AppConstants.EXTRA_BOOK_PASS, intent.getStringExtra(AppConstants.EXTRA_BOOK_PASS));
			// The internal branch always sets every extra, falling back to DEFAULT_CSID, page 0
			// and RESULT_BOOK_ADDED_DIALOG when the caller left them out.
			registIntent.putExtra(AppConstants.EXTRA_BOOK_CSID, intent.getIntExtra(AppConstants.EXTRA_BOOK_CSID, AppConstants.DEFAULT_CSID));
			//userID, groupIDを渡す
			registIntent.putExtra(AppConstants.EXTRA_USER_ID, intent.getStringExtra(AppConstants.EXTRA_USER_ID));
			registIntent.putExtra(AppConstants.EXTRA_USERGROUP_ID, intent.getStringExtra(AppConstants.EXTRA_USERGROUP_ID));
			registIntent.putExtra("authorString", intent.getStringExtra(AppConstants.EXTRA_AUTHOR_STRING));

			registIntent.putExtra(AppConstants.EXTRA_PAGE_NO, intent.getIntExtra(AppConstants.EXTRA_PAGE_NO, 0));
			registIntent.putExtra(AppConstants.EXTRA_SEARCH_KEYWORD, intent.getStringExtra(AppConstants.EXTRA_SEARCH_KEYWORD));

			registIntent.putExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, intent.getBooleanExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, false));

			registIntent.putExtra(AppConstants.RESULT_STATUS_CODE, intent.getIntExtra(AppConstants.RESULT_STATUS_CODE, AppConstants.RESULT_BOOK_ADDED_DIALOG));

			registIntent.putExtra("isDirect", true);

			startActivityForResult(registIntent, 0);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == 0) {

			// The page and keyword are stored before branching so that transitionToViewer can use
			// them on whichever path reaches it; when data is present but has no keyword extra,
			// mSearchWord becomes null.
			mPageNo = data != null ? data.getIntExtra(AppConstants.EXTRA_PAGE_NO, -1) : -1;

			mSearchWord = data == null ? "" : data.getStringExtra(AppConstants.EXTRA_SEARCH_KEYWORD);

			//すでに読み込まれている書籍の場合
			if(resultCode == AppConstants.RESULT_BOOK_ADD_DIALOG) {
				// This branch reads extras from data directly, so it needs a non-null result
				// intent; the contents flag from the result overrides the one from launch.
				mIsContentsBook = data.getBooleanExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, mIsContentsBook);
				//コンテンツブックの場合
				if(mIsContentsBook) {
					//本を閲覧する
					showReadingModeSelectDialog(data);
				//確認ダイアログ表示
				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(getString(R.string.util_outer_alert_view_book_check_dialog_message));

					alertDialogBuilder.setPositiveButton(R.string.util_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showReadingModeSelectDialog(data);
								}
							}
					);

					alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// ダイアログを閉じる
							dialog.dismiss();
							finish();
						}
					});

					//戻るボタンでダイアログを閉じて終了する
					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								finish();
							}
							return true;
						}}
					);

					AlertDialog alertDialog = alertDialogBuilder.create();
					// Outside touches are ignored so that the dialog cannot vanish and leave the
					// loading screen with nothing to dismiss it.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();					//ダイアログ表示
				}
			}else if(resultCode == AppConstants.RESULT_BOOK_ADDED_DIALOG) {
				mIsContentsBook = data.getBooleanExtra(AppConstants.EXTRA_IS_CONTENTS_BOOK, mIsContentsBook);
				if(mIsContentsBook) {	//コンテンツブックの場合は即閲覧
					//本を閲覧する
					showReadingModeSelectDialog(data);
				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));

					alertDialogBuilder.setPositiveButton(R.string.util_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									//本を閲覧する
									showReadingModeSelectDialog(data);
								}
							}
					);

					alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// ダイアログを閉じる
							dialog.dismiss();
							finish();
						}
					});

					//戻るボタンでダイアログを閉じて終了する
					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								finish();
							}
							return true;
						}}
					);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}
			}else if(resultCode == AppConstants.RESULT_RETURN_FROM_DIALOG_KEYBACK){//そのまま終了する
				// The registration screen was left with back, so nothing is opened.
				finish();
			}else if(resultCode == AppConstants.RESULT_BOOK_RELOAD_DIALOG){	//再読み込みの確認
				HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
				// The record is kept in the field because the OK handler reaches the reading path
				// through BookReloadConfirmed, which passes no intent.
				mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra(AppConstants.EXTRA_BOOK_ID), data.getIntExtra(AppConstants.EXTRA_BOOK_CSID, AppConstants.DEFAULT_CSID));

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_reload);
				alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DirectLinkReceiverActivity.this.BookReloadConfirmed();
					}
				});

				//戻るボタンでダイアログを閉じて終了する
				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							finish();
						}
						return true;
					}}
				);
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			} else {	//それ以外は結果を呼び出し元に返して終了する
				// Any other result code is forwarded unchanged, so the caller sees the
				// registration outcome as its own.
				setResult(resultCode, data);
				finish();
			}
		}
	}

	/**
	 * The bookId argument is not used; the path is the book XML inside the current mStorage, so
	 * mStorage must be assigned before this is called.
	 */
	private final String getBookFilePath(String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
	}

	/**
	 * 書籍ファイルを読み込み、閲覧処理へ進む
	 */
	private void showReadingModeSelectDialog(Intent intentData) {
		// With an intent, the record is looked up by the book id and csid it carries; with null,
		// the record already stored by the reload branch is used.
		if (intentData != null) {
			//IntentからHistoryBookを再生成
			HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
			mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(intentData.getStringExtra(AppConstants.EXTRA_BOOK_ID), intentData.getIntExtra(AppConstants.EXTRA_BOOK_CSID, AppConstants.DEFAULT_CSID));
		}

		//ストレージの初期化
		mStorage = StorageUtil.getStorageInstance(DirectLinkReceiverActivity.this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());

		//bookファイルjava化
		Book book = new BookXMLParser().
		parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, mHistoryBookForReloadConfirmed.isDrm())
		.get(0);

        //キャッシュ無し書籍判定をする
		if(book.getIsHavingNoCache()) { //キャッシュ無し書籍の場合
			// The two paths differ only in the third argument passed to setHistoryBookData, false
			// here and true for downloadModeSelected.
			noCache(book);
		} else { //キャッシュ無し書籍以外の場合
			downloadModeSelected(book);
		}
	}

	/**
	 * キャッシュ無し書籍処理
	 * @param book Book
	 */
	public void noCache(final Book book){
		// The record is stamped with the current time and marked as read before it is saved, so
		// the history shows this open.
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
        mHistoryBookForReloadConfirmed.setReaded(true);	//既読
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

        if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) { //オンラインモードのみ
			transitionToViewer(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/**
	 * ダウンロードモード決定処理
	 */
	public void downloadModeSelected(final Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		//既読にします
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);


        if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/**
	 * Viewerへの遷移処理
	 * @param historyBook
	 */
	private void transitionToViewer(final HistoryBook historyBook) {
		 //viewer initialize
        Viewer viewer = new Viewer(this);

		//ストレージの初期化
		mStorage = StorageUtil.getStorageInstance(DirectLinkReceiverActivity.this, historyBook.getId(), historyBook.getCsid());

        // The turn style defaults to rich (1) when the preference was never saved; plain mode uses
        // 2.
        boolean isRich = mSharedPreferences.getBoolean(AppConstants.SP_IS_RICH, true);

        if(isRich){ //リッチモード
        	viewer.setTurnStyle(1);
        }else{		//プレインモード
        	viewer.setTurnStyle(2);
        }
        viewer.setBookUrl(historyBook.getBookUrl());
        viewer.setBookId(historyBook.getId());
        viewer.setBookCsid(historyBook.getCsid());
        //userID, groupIDをセットする
        viewer.setUserID(historyBook.getUserID());
        viewer.setUserGroupID(historyBook.getUserGroupID());
        viewer.setAuthorString(historyBook.getAuthorString());
        viewer.setIsDrm(historyBook.isDrm());
        viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
        // Storage is recreated for this record, so the cache directory always matches the book
        // being opened.
        viewer.setBookPath(mStorage.getCacheDir());
        //ダウンロードモードの有無で表示モードを切り替える
        if(historyBook.isHavingDownloadMode()) {
        	viewer.setViewMode(3);
        }else{
        	viewer.setViewMode(5);
        }
        // The listener is given by class name, not as an instance.
        viewer.setDownloadProcessListener(DownloadHelper.class.getName());
        viewer.setIsSpread(historyBook.isSpread());
        viewer.setPageNo(mPageNo);
        viewer.setSearchWord(mSearchWord);

        // コンテンツブック以外の場合はステータスバーの高さを設定する
        if (!mIsContentsBook) {
        	AppInfo.setStatusBarHeight(Util.getStatusBarHeight());
        }
        //本棚登録履歴登録
        if(!historyBook.isInBookShelf()){
        	historyBook.setIsInBookShelf(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
        }
        if(!historyBook.isInHistoryList()){
        	historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
        }
        try {
			// A failure to start the Viewer is only logged; the activity finishes either way.
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
        finish();
	}

	/**
	 * 再読み込み確定した場合
	 */
	@Override
	public void BookReloadConfirmed() {
		// Relies on mHistoryBookForReloadConfirmed having been set by the reload branch before the
		// dialog was shown.
		showReadingModeSelectDialog(null);
	}

	//オンラインモード用書籍を開くときに表示されるOKダイアログ
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook){
		// Without a connection nothing is shown and the viewer is not opened.
		if(NetworkUtil.isConnected(getApplicationContext())){	//ネットに接続できる場合のみ表示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
	            builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	transitionToViewer(historyBook);
	                }
	            });

	             //戻るボタンでダイアログを閉じて終了する
          builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                     if(keyCode == KeyEvent.KEYCODE_BACK) {
                         dialog.dismiss();
                         finish();
                     }
                     return true;
                 }}
          );
	            builder.create();
	            builder.show();
		}
	}
}
