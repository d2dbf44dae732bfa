/*
 * Shows the books on one of three shelves (group ids 0 to 2) as a list: the user can flick between
 * shelves, filter a shelf by a search word and open a book. initBookList rebuilds the adapter from
 * HistoryBookModel on every resume, shelf change and search, and mShowRange chooses between the
 * whole shelf and the search result. Tapping a row resolves its HistoryBook and passes it to
 * onBookImageClicked. That method's worker thread checks the server, fills the book's XML cache
 * through FileCache, then posts a dialog or the Viewer launch back through mHandler. The
 * reload-confirm and reading-mode callbacks depend on mHistoryBookForReloadConfirmed and mStorage,
 * which that thread sets first.
 */
package com.ixrenex.ixrenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.ixrenex.ixrenex.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibook.component.DisplayInfo;
import com.ixrenex.ixrenex.entity.BookBean;
import com.ixrenex.ixrenex.model.BookGroupModel;
import com.ixrenex.ixrenex.model.LinkModel;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.util.BookReloadConfirmable;
import com.ixrenex.ixrenex.util.BookReloadResult;
import com.ixrenex.ixrenex.util.BookUtil;
import com.ixrenex.ixrenex.util.StorageUtil;
import com.ixrenex.ixrenex.view.DraggableAdapter;
import com.ixrenex.ixrenex.view.DraggableListView;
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
 * Acts as the callback target for two interfaces: SystemFileDownloadable for the
 * SystemFileDownloadTask it starts, and BookReloadConfirmable, since it is passed as both context
 * and listener to BookUtil.showReloadConfirmDialog.
 */
public class BookListActivity extends ActiBookListBaseActivity implements SystemFileDownloadable, BookReloadConfirmable {

	public static final String CLASS_NAME = "BookListActivity";

	/**
	 * Sent as EXTRA_IS_SHOW_ALERT when the home button moves to BookShelfActivity.
	 */
	private final static boolean NONE_ALERT_FLAG = true;
	/**
	 * Passed as the device argument of BookUtil.checkContentsResult during the no-cache URL check.
	 */
	private final static String ANDROID_DEVICE = "1";
	/**
	 * Device id from Util.getDeviceId, set in onCreate. It is the key argument of every
	 * FileCache.saveXMLFile and BookXMLParser.parse call here, so cached XML is written and read
	 * with the same value.
	 */
	String mKey;
	/**
	 * Cache layout for the book being opened. It stays null until onBookImageClicked calls
	 * StorageUtil.getStorageInstance, so the path helpers, deleteCacheFileOfBook and
	 * transitionToViewer all need that call to have run first. It is rebuilt again whenever the
	 * SD-card preference is flipped.
	 */
	Storage mStorage;
	private SharedPreferences mSharedPreferences;

	private HistoryBookModel mHistoryBookModel;
	private BookmarkModel mBookmarkModel;
	private LinkModel mLinkModel;
	private DraggableAdapter mAdapter;
	/**
	 * Books behind the rows now shown. ClickEvent matches rows against this list by id and csid,
	 * so it must contain every listed book. It is reloaded by initBookList, searchBooksInBookShelf
	 * and the list's focus listener.
	 */
	private ArrayList<HistoryBook> mHistoryBooks;
	/**
	 * Shelf shown, from 0 to MAX_BOOKGROUP_NUMBER - 1. Flicks move it by one, and it is passed on
	 * to the screens this one starts.
	 */
	private int mBookGroupId =0 ;

	/**
	 * Shelf ids compared against mBookGroupId. Together with MAX_BOOKGROUP_NUMBER they bound the
	 * flick range and decide which arrow markers show.
	 */
	private int ID_BOOKGROUP1 =0;
	private int ID_BOOKGROUP2 =1;
	private int ID_BOOKGROUP3 =2;
	private int MAX_BOOKGROUP_NUMBER = 3;

	/**
	 * Static, so all instances of this activity share it. Worker-thread results reach the UI by
	 * posting runnables to it.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Written on the main thread in onBookImageClicked and onStop, and read on the thread
	 * onBookImageClicked starts.
	 */
	private static volatile boolean mIsThreadRunning = false;
	public static ScrollView mScrollView = null;
	/**
	 * Assigned in initBookList from getListView, and given the model and shelf id it needs through
	 * its public fields.
	 */
	public static DraggableListView mListView = null;
	/**
	 * Largest angle from the horizontal, in degrees, that a fling may have and still change
	 * shelves.
	 */
	private static final int BOOK_SHELF_FLING_ANGLE = 30;

	/**
	 * Book waiting for the reading-mode step. It is set on the worker thread in onBookImageClicked
	 * and dereferenced on the main thread by showReadingModeSelectDialog, noCache and
	 * downloadModeSelected, so it must be set before any of them run.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;

	/**
	 * Authentication endpoints; onBookImageClicked picks one from the book's csid for the no-cache
	 * URL check.
	 */
	private final String LOGIN_URL_JAPAN = "https://www.actibook.net/src/authentication.php";
	private final String LOGIN_URL_TAIWAN = "https://tw.actibook.net/src/authentication.php";
	private final String LOGIN_URL_SINGAPORE = "https://en.actibook.net/src/authentication.php";
	private final String LOGIN_URL_CHINA = "https://cn.actibook.net/src/authentication.php";

	/**
	 * True while the stand-by layout hides the main layout. It is set and cleared inside the
	 * runnables posted by showStandByImage and hideStandByImage, and onResume checks it to bring
	 * the list back.
	 */
	protected boolean mIsShowStandByImage = false;

	/**
	 * Picks viewer turn style 1 when true and 2 when false in transitionToViewer; it starts true.
	 */
	boolean mIsRich = true;

	/**
	 * Chooses the query initBookList runs: the whole shelf, or the search result for
	 * mSearchWordInBookShelf.
	 */
	private enum ShowRange {
		All,			// 本棚に追加されている本すべて
		SearchResult	// 検索にヒットした本のみ
	};

	private ShowRange mShowRange = ShowRange.All;
	/**
	 * Last in-shelf search word. Each assignment here replaces null with an empty string or reads
	 * an EditText, so it is not null. mSearchWordOnWeb below is carried between screens and
	 * refreshed in onActivityResult.
	 */
	private String mSearchWordInBookShelf = "";
	private String mSearchWordOnWeb = "";

	/**
	 * When started from BookRegisterTopActivity or ConfigActivity, the same intent with all its
	 * extras is redirected to BookShelfActivity and this activity finishes without setting a
	 * layout. The platform then goes straight to onDestroy, so onStart and onResume, which look up
	 * views, do not run. Otherwise the shelf id, range and both search words come from the intent,
	 * defaulting to shelf 0, the whole shelf and empty words.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent receivedIntent = getIntent();
		String called   = receivedIntent.getStringExtra("CalledClass");
		if (called!=null && (called.equals("BookRegisterTopActivity") || called.equals("ConfigActivity"))) {
			// 本棚形式の画面へ引き継ぐ
			receivedIntent.setClass(this, BookShelfActivity.class);
			startActivity(receivedIntent);
			finish();
		} else {
			setContentView(R.layout.booklist_port);
			mKey = Util.getDeviceId(this);
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			mBookGroupId = receivedIntent.getIntExtra("book_group_id", ID_BOOKGROUP1);

			// A missing extra means the whole shelf; only an explicit false selects the search
			// result.
			boolean isShowAll = receivedIntent.getBooleanExtra(AppConstants.EXTRA_IS_SHOW_ALL, true);
			if (isShowAll) {
				mShowRange = ShowRange.All;
			} else {
				mShowRange = ShowRange.SearchResult;
			}

			mSearchWordInBookShelf = receivedIntent.getStringExtra("searchWordInBookShelf");
			if (mSearchWordInBookShelf==null) {
				mSearchWordInBookShelf = "";
			}

			mSearchWordOnWeb = receivedIntent.getStringExtra("searchWord");
			if (mSearchWordOnWeb==null) {
				mSearchWordOnWeb = "";
			}

			// The DisplayInfo instance is not kept; only its constructor runs here.
			new DisplayInfo(this, 0.0f);
		}
	}

	/**
	 * Replays the arrow-marker fade each time the screen becomes visible. It also stops the player
	 * held in LinkListActivity.mMP when one exists.
	 */
	@Override
	public void onStart() {
		super.onStart();
		showMoveMarker();

		/* メディアプレイヤーを停止する。 */
		if (LinkListActivity.mMP != null) {
			LinkListActivity.mMP.stop();
		}
	}

	/**
	 * Rebuilds the list on every resume, so changes made on other screens appear. If opening a
	 * book left the stand-by layout up, hideStandByImage restores the list when the user returns.
	 * The soft keyboard is kept hidden on entry.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initBookList();
		if (mIsShowStandByImage) {
			hideStandByImage();
		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only editMode gets a click listener. The selected image is swapped in as feedback, then the
	 * shelf screen opens in edit mode with the current shelf id and this activity finishes.
	 */
	private void setEditModeButtonClickEvent() {
		final ImageView editMode = (ImageView)findViewById(R.id.editmode);
		final ImageView editModeSelected = (ImageView)findViewById(R.id.editmode_selected);
		editMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editModeSelected.setVisibility(View.VISIBLE);
				editMode.setVisibility(View.INVISIBLE);

				Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
				intent.putExtra("book_group_id", mBookGroupId);
				intent.putExtra("isEditMode", true);
				intent.putExtra("CalledClass", "BookListActivity");
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Resizes and reskins the three footer items for the new orientation. Each size is a float
	 * string resource times scaledDensity, rounded by adding 0.5 before the int cast. A width of
	 * 80 at density 1.5 gives 120.0 + 0.5, truncated to 120; a width of 81 gives 121.5 + 0.5 =
	 * 122. Orientations other than portrait and landscape leave the footer unchanged.
	 */
	private void setFooter(Configuration newConfig){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.scaledDensity;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			lp.width = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_home_width_port)) * density + 0.5f);
			lp.height = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_port)) * density + 0.5f);
			ImageView iv = (ImageView) findViewById(R.id.home_selected);
			iv.setBackgroundResource(R.drawable.home_button_selected);
			ImageButton ib = (ImageButton) findViewById(R.id.home_button);
			ib.setBackgroundResource(R.xml.home);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,0);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp1.width = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_company_width_port)) * density + 0.5f);
			lp1.height = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_port)) * density + 0.5f);
			ImageView iv1 = (ImageView) findViewById(R.id.company_selected);
			iv1.setBackgroundResource(R.drawable.latestbook_button_selected);
			ImageButton ib1 = (ImageButton) findViewById(R.id.company);
			ib1.setBackgroundResource(R.xml.company);
			iv1.setLayoutParams(lp1);
			ib1.setLayoutParams(lp1);

			// A new params object is built instead of editing lp, because the home views above
			// still hold that instance.
			lp = new RelativeLayout.LayoutParams(0,0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.width = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_idpass_width_port)) * density + 0.5f);
			lp.height = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_port)) * density + 0.5f);
			ImageView iv2 = (ImageView) findViewById(R.id.sheding_selected);
			iv2.setBackgroundResource(R.drawable.config_button_selected);
			ImageButton ib2 = (ImageButton) findViewById(R.id.sheding);
			ib2.setBackgroundResource(R.xml.idpass);
			iv2.setLayoutParams(lp);
			ib2.setLayoutParams(lp);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lp.width = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_home_width_land)) * density + 0.5f);
			lp.height = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_land)) * density + 0.5f);
			ImageView iv = (ImageView) findViewById(R.id.home_selected);
			iv.setBackgroundResource(R.drawable.home_button_selected_land);
			ImageButton ib = (ImageButton) findViewById(R.id.home_button);
			ib.setBackgroundResource(R.xml.home_land);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,0);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp1.width = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_company_width_land)) * density + 0.5f);
			lp1.height = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_land)) * density + 0.5f);
			ImageView iv1 = (ImageView) findViewById(R.id.company_selected);
			iv1.setBackgroundResource(R.drawable.latestbook_button_selected);
			ImageButton ib1 = (ImageButton) findViewById(R.id.company);
			ib1.setBackgroundResource(R.xml.company_land);
			iv1.setLayoutParams(lp1);
			ib1.setLayoutParams(lp1);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(0,0);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp2.width = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_idpass_width_land)) * density + 0.5f);
			lp2.height = (int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_land)) * density + 0.5f);
			ImageView iv2 = (ImageView) findViewById(R.id.sheding_selected);
			iv2.setBackgroundResource(R.drawable.config_button_selected_land);
			ImageButton ib2 = (ImageButton) findViewById(R.id.sheding);
			ib2.setBackgroundResource(R.xml.idpass_land);
			iv2.setLayoutParams(lp2);
			ib2.setLayoutParams(lp2);
		}
	}

	/**
	 * setFooter is called only from here, so the footer keeps its layout-file sizes until the
	 * first configuration change reaches this activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setFooter(newConfig);
	}

	/**
	 * 一覧を初期化する
	 */
	public void initBookList(){
        // The models are fetched through getInstance on each rebuild. BookGroupModel's result is
        // not kept; only its getInstance call runs.
        mHistoryBookModel = HistoryBookModel.getInstance(this);
        BookGroupModel.getInstance(this);
        mBookmarkModel = BookmarkModel.getInstance(this);
        mLinkModel = LinkModel.getInstance(this);

        ImageView editMode = (ImageView)findViewById(R.id.editmode);
        ImageView editModeSelected = (ImageView)findViewById(R.id.editmode_selected);
        // In the search range, the clickable edit image stays visible only when the word is blank.
        // With a real word, the selected image takes its place and the clickable one is hidden.
        // The search query runs with the stored word either way.
        if (mShowRange == ShowRange.All) {
	        editMode.setVisibility(View.VISIBLE);
	        editModeSelected.setVisibility(View.INVISIBLE);
	        mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
        } else if (mShowRange == ShowRange.SearchResult) {
        	if (mSearchWordInBookShelf.trim().length()==0) {
    	        editMode.setVisibility(View.VISIBLE);
    	        editModeSelected.setVisibility(View.INVISIBLE);
        	} else {
    	        editModeSelected.setVisibility(View.VISIBLE);
    	        editMode.setVisibility(View.INVISIBLE);
        	}
	        mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, mSearchWordInBookShelf);
        }

    	// Sort numbers for the whole shelf are repaired in the model, whichever range is shown.
    	mHistoryBookModel.repairSortNo(mBookGroupId);
        TextView top_text = (TextView)findViewById(R.id.textView1);
        // Only ids 0, 1 and 2 have a title; any other id leaves the header text as it was.
        if (mBookGroupId == ID_BOOKGROUP1) {
        	top_text.setText(R.string.util_outer_label_bookshelfname1);
        } else if (mBookGroupId==ID_BOOKGROUP2) {
        	top_text.setText(R.string.util_outer_label_bookshelfname2);
        } else if (mBookGroupId==ID_BOOKGROUP3) {
        	top_text.setText(R.string.util_outer_label_bookshelfname3);
        }

        // Copies each HistoryBook into a BookBean for the adapter, one bean per book in the same
        // order, so adapter positions line up with mHistoryBooks when the list is built.
        List<BookBean> bookBeans = new ArrayList<BookBean>();
        for (int number = 0; number < mHistoryBooks.size(); number++) {
            BookBean bb = new BookBean();
            bb.setTitle(mHistoryBooks.get(number).getTitle());
            bb.setId(mHistoryBooks.get(number).getId());
            bb.setBookUrl(mHistoryBooks.get(number).getBookUrl());
            bb.setAuthorString(mHistoryBooks.get(number).getAuthorString());
            bb.setIsDrm(mHistoryBooks.get(number).isDrm());
			bb.setSortNo(mHistoryBooks.get(number).getSortNo());
			bb.setH(mHistoryBooks.get(number).getH());
			bb.setW(mHistoryBooks.get(number).getW());
			bb.setDivH(mHistoryBooks.get(number).getDivH());
			bb.setDivW(mHistoryBooks.get(number).getDivW());
			bb.setName(mHistoryBooks.get(number).getName());
			bb.setCsid(mHistoryBooks.get(number).getCsid());
            bookBeans.add(bb);
        }

        // A new adapter is built on each call with the models and shelf id. It is also registered
        // below as the item long-click listener.
        mAdapter = new DraggableAdapter(BookListActivity.this, mHistoryBookModel, mBookmarkModel, mLinkModel, mBookGroupId);
        mAdapter.setList(bookBeans);

        mListView = (DraggableListView)getListView();
		// DraggableListView takes the model and shelf id through public fields, set before the
		// adapter is attached.
		mListView.mHistoryBookModel = mHistoryBookModel;
		mListView.mBookGroupId = mBookGroupId;
		// On a focus change the whole shelf is read again, whatever mShowRange is, and the rows
		// are redrawn; the adapter's beans are not replaced. The whole shelf contains every search
		// hit, so ClickEvent can still resolve the rows.
		mListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
				mListView.invalidateViews();
			}
		});

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new BookListActivity.ClickEvent());
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setOnItemLongClickListener(mAdapter);

        // Only onFling acts, and every callback returns false, so the detector never claims the
        // touch.
        GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
				if (e1==null) {
					return false; // e1がnullのときは何もしない
				}
				// The fling's angle from the horizontal is atan(vertical distance / horizontal
				// distance). A move 100 px right and 40 px down gives 0.4, about 21.8 degrees,
				// which is under 30, so the shelf turns right. A move 100 across and 60 down gives
				// about 31 degrees, so nothing happens. A purely vertical move gives an infinite
				// ratio (90 degrees), and no move at all gives NaN; both fail the comparison.
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				float ax = Math.abs(dx);
				float ay = Math.abs(dy);
				float tg = ay / ax;
				float degree = (float) Math.toDegrees(Math.atan(tg));
				if (degree < BOOK_SHELF_FLING_ANGLE) {
					// A rightward fling goes to the lower-numbered shelf and a leftward one to the
					// higher; the markers are replayed after the change.
					if (dx > 0) {
						turnRightBookShelf();
						showMoveMarker();
					} else if (dx < 0) {
						turnLeftBookShelf();
						showMoveMarker();
					}
				}
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		};
		final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
		// Each press replays the arrow fade before the event reaches the gesture detector.
		// Returning false leaves scrolling, item clicks and long clicks to the list itself.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showMoveMarker();
				}
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		// ボタン設定
		setTranslationToBookShelfButtonClickEvent();
		// Listeners are attached again on every rebuild, replacing those set on the same views by
		// the previous call.
		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToCategoryBookListButtonClickEvent();
		setTranslationToCompanyNameBookListButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();
		setTranslationToConfigButtonClickEvent();
		setDisplayConfigButtonClickEvent();
		setEditModeButtonClickEvent();

        // Shows the home tab in its selected state and hides its clickable button.
        ImageView homeSelected = (ImageView)findViewById(R.id.home_selected);
        ImageButton homeButton = (ImageButton)findViewById(R.id.home_button);
        homeButton.setVisibility(View.INVISIBLE);
        homeSelected.setVisibility(View.VISIBLE);

        // 直前の検索語句を復旧する。
        final EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf);
        // Restores the stored word. This replaces any text typed but not submitted before the
        // rebuild, including after a shelf flick.
        searchInBookShelf.setText(mSearchWordInBookShelf);
        searchInBookShelf.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		boolean ret = false;
		        // Only the key-down of Enter runs the search and is consumed; the key-up and all
		        // other keys fall through to the field.
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        	switch (keyCode) {
		        	case KeyEvent.KEYCODE_ENTER :
		        		// 本棚内検索
		        		searchBooksInBookShelf(searchInBookShelf.getText().toString());
		        		ret = true;
		        		break;
		        	default:
		        		break;
		        	}
		        }
		        return ret;
			}
		});

        // The magnifier image runs the same search as Enter, with the field's current text.
        final ImageView searchGlassInBookShelf = (ImageView) findViewById(R.id.searchglass);
        searchGlassInBookShelf.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// 本棚内検索
        		searchBooksInBookShelf(searchInBookShelf.getText().toString());
			}
		});

        final ImageView translationToSearchButton = (ImageView)findViewById(R.id.imageView2);
	}

	/**
	 * Opens the register screen for result with request code 0 and passes the web search word;
	 * onActivityResult copies a returned word back into mSearchWordOnWeb.
	 */
	private void searchBooksOnWeb(String searchWord) {
        mSearchWordOnWeb = searchWord;
		String url = getResources().getString(R.string.websearch_regist_url);
        Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
        intent.putExtra(AppConstants.EXTRA_URL, url);
        intent.putExtra(AppConstants.EXTRA_TITLE, getResources().getString(R.string.util_outer_label_websearch_regist_title));
        intent.putExtra("searchWord", searchWord);
        intent.putExtra("CalledClass", "BookListActivity");
        startActivityForResult(intent, 0);
	}

	/**
	 * Hides the keyboard and runs the query once to decide whether to show the no-hit alert, whose
	 * OK does nothing. initBookList then switches to the search range and runs the same query
	 * again to rebuild the rows. An empty result still switches the range, leaving an empty list
	 * behind the alert.
	 */
	private void searchBooksInBookShelf(String searchWord) {
        mSearchWordInBookShelf = searchWord;
        InputMethodManager im = (InputMethodManager)BookListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText et = (EditText)findViewById(R.id.search_in_bookshelf);
        im.hideSoftInputFromWindow(et.getWindowToken(), 0);
        mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, searchWord);
		if(mHistoryBooks.size() <= 0)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.util_outer_alert_no_books_fit_search_condition);
			dialog.setPositiveButton(R.string.util_ok,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}});
			dialog.create().show();
		}
		mShowRange = ShowRange.SearchResult;
		initBookList();
	}

	/**
	 * 移動先のマークを表示します。
	 */
	private void showMoveMarker() {
        // Each call restarts the arrows' fade from opaque to transparent over
        // ARRAY_FADE_ANIMATION_MILLIS. Fill-after keeps them transparent at the end, so the arrows
        // appear briefly and then vanish. One animation object drives both arrows.
        ImageView arrowLeft  = (ImageView) findViewById(R.id.array_left);
        ImageView arrowRight = (ImageView) findViewById(R.id.array_right);
        arrowLeft.invalidate();
        arrowRight.invalidate();

        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(AppConstants.ARRAY_FADE_ANIMATION_MILLIS);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(true);
        anim.setFillBefore(true);

        /* 左の表示 */
        if (mBookGroupId - 1 >= 0) {
        	arrowLeft.setVisibility(View.VISIBLE);
        	arrowLeft.setAnimation(anim);
        } else {
        	arrowLeft.setAnimation(null);
        	arrowLeft.setVisibility(View.INVISIBLE);
        }

        /* 右の表示 */
        if (mBookGroupId + 1 < MAX_BOOKGROUP_NUMBER) {
        	arrowRight.setVisibility(View.VISIBLE);
        	arrowRight.setAnimation(anim);
        } else {
        	arrowRight.setAnimation(null);
        	arrowRight.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Nothing happens on shelf 0. Otherwise the shelf id drops by one. A blank search field resets
	 * the range to the whole shelf; non-blank text keeps the current range and the stored word,
	 * not the field's text, for the new shelf. Then the keyboard is hidden, the list is rebuilt
	 * and the push-right-in animation plays on it.
	 */
	public void turnRightBookShelf() {
		if(mBookGroupId != ID_BOOKGROUP1)
		{
        	mBookGroupId--;
        	/* キーボードが表示された状態で右フリックすれば、キーボードを隠す */
        	InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf);

        	if (searchInBookShelf.getText().toString().equalsIgnoreCase("")) {
		        mSearchWordInBookShelf = searchInBookShelf.getText().toString();
		        mShowRange = ShowRange.All;
        	}

        	im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	initBookList();
            Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_in);
            AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_out);
            mListView.startAnimation(animationIn);
        }
	}

	/**
	 * Mirrors turnRightBookShelf: it is ignored on the last shelf; otherwise it moves to the
	 * next-higher id with the same search-field handling and plays the push-left-in animation.
	 */
	public void turnLeftBookShelf() {
		if(mBookGroupId != ID_BOOKGROUP3)
		{
        	mBookGroupId++;
        	/* キーボードが表示された状態で左フリックすれば、キーボードを隠す */
        	InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf);

        	if (searchInBookShelf.getText().toString().equalsIgnoreCase("")) {
		        mSearchWordInBookShelf = searchInBookShelf.getText().toString();
		        mShowRange = ShowRange.All;
        	}

        	im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	initBookList();
            Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in);
            AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out);
            mListView.startAnimation(animationIn);
        }
	}

	private void setTranslationToLatestBookListButtonClickEvent() {
	}

	private void setTranslationToCategoryBookListButtonClickEvent() {
	}

	/**
	 * Opens the register screen on the shop URL resource without finishing this activity.
	 */
	private void setTranslationToCompanyNameBookListButtonClickEvent() {
		ImageButton companyNameBookButton = (ImageButton)findViewById(R.id.company);
		companyNameBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				intent.putExtra(AppConstants.EXTRA_URL, getResources().getString(R.string.shop_url));
				intent.putExtra(AppConstants.EXTRA_TITLE, getResources().getString(R.string.util_outer_label_companyname_regist_title));
				startActivity(intent);
			}
		});
	}

	private void setTranslationToIdPassAddBookButtonClickEvent() {
	}

	/**
	 * Starts ConfigActivity with the web search word and this class's name, without finishing this
	 * screen.
	 */
	private void setTranslationToConfigButtonClickEvent() {
		ImageView translationToConfigButton = (ImageView)findViewById(R.id.sheding);
		translationToConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				intent.putExtra("searchWord", mSearchWordOnWeb);
				intent.putExtra("CalledClass", "BookListActivity");
				startActivity(intent);
			}
		});
	}

	/**
	 * Moves to the shelf-style screen with the shelf id, both search words and whether the whole
	 * shelf is shown, so that screen can restore the same view; this activity finishes.
	 */
	private void setTranslationToBookShelfButtonClickEvent() {
		ImageView listButton = (ImageView)findViewById(R.id.home_button);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
				// NONE_ALERT_FLAG is always true, so this extra is always true.
				intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALERT, NONE_ALERT_FLAG);
				intent.putExtra("book_group_id", mBookGroupId);
				intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
				intent.putExtra("searchWord", mSearchWordOnWeb);
				intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALL, mShowRange == ShowRange.All);
				startActivity(intent);
				finish();
			}
		});
	}


	private void setDisplayConfigButtonClickEvent() {
		ImageButton displayConfigButton = (ImageButton)findViewById(R.id.displayconfig_button);
		displayConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDisplayConfigDialog();
			}
		});
	}


	//もう一方の保存領域でのibook.xmlのパスを生成する。
	private final String getBookFilePathRetry(String bookId, int bookCsid){
	    // Path of the book's ibook.xml in the other storage area; onBookImageClicked checks it
	    // when the current area has no copy.
	    return mStorage.getCachePathRetry(bookId, bookCsid, AppConstants.XML_NAME_BOOK);
	}

	//ローカルキャッシュへのファイル保存先のパスを生成する。
	private final String getBookFilePath(String bookId){
	    // Resolves through mStorage, so mStorage must already be built for the book in question.
	    // The same holds for every helper below.
	    return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
	}

	/**
	 * HD variant of ibook.xml, written only when the parsed book names a zoom folder.
	 */
	private final String getHDBookFilePath(){
	    return mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);
	}

	private final String getLinkFilePath(String bookId){
	    return mStorage.getCachePath(AppConstants.XML_NAME_LINK);
	}

	private final String getPageLinkFilePath(String bookId){
	    return mStorage.getCachePath(AppConstants.XML_NAME_PAGELINK);
	}

	private final String getContentFilePath(String bookId){
	    return mStorage.getCachePath(AppConstants.XML_NAME_CONTENT);
	}
	private final String getPagesFilePath(String bookId){
	    return mStorage.getCachePath(AppConstants.XML_NAME_PAGES);
	}
	private final String getFileListLinkFilePath(String bookId){
	    return mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);
	}

	/**
	 * Opens a book in stages on a worker thread. First comes an optional no-cache URL check
	 * against the server, then a check that ibook.xml is cached. Next is either a first-read
	 * download or a reload of an already-read book, and last a posted dialog or viewer launch.
	 * Each early return posts a dialog explaining why it stopped.
	 */
	public void onBookImageClicked(final HistoryBook historyBook) {
		// onStop clears this flag. The thread checks it at the end, so a book finishing
		// its reload after the screen has stopped only hides the stand-by image and opens no
		// dialog or viewer.
		mIsThreadRunning = true;
		final BookListActivity activity = this;
		// The server checks and downloads run on this thread; what they show (dialogs, the viewer)
		// is posted to mHandler.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
        // The URL check runs only for no-cache books whose id lacks URL_DIRECT_BOOK_ID_PREFIX;
        // other books keep their stored URL.
        if(historyBook.isHavingisNoCache() && !historyBook.getId().startsWith(AppConstants.URL_DIRECT_BOOK_ID_PREFIX)){
        	// NoCacheで且つ、IDがstartiasoft.com000始まりではない場合
        	// csidに応じてログインするサーバーを決定する。
        	// ・Japan：www.actibook.net
        	// ・Taiwan：tw.actibook.net
        	// ・China：cn.actibook.net
        	// ・Singapore：en.actibook.net
            String registLoginUrl;
            // Any csid not listed falls back to LOGIN_URL_JAPAN.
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

			String noCacheCheckUrl;
			try {
				// Asks the server for the book's current URL. If it matches the stored one,
				// nothing changes. If it differs, the new URL is adopted only when its ibook.xml
				// is reachable; otherwise the file-not-found dialog is posted and the thread
				// stops.
				noCacheCheckUrl = BookUtil.checkContentsResult(historyBook.getId(), historyBook.getPassword(), ANDROID_DEVICE, registLoginUrl);
				if (!historyBook.getBookUrl().equals(noCacheCheckUrl)) {
					if (FileCache.isUrlUseful(noCacheCheckUrl+"ibook.xml")) {
						historyBook.setBookUrl(noCacheCheckUrl);
						mHistoryBookModel.updateHistoryBook(historyBook);
						// Storage is rebuilt for the book, and every cached file except cover.png
						// is deleted from both cache directories, so the XML and pages from the
						// old URL are fetched again.
						mStorage = StorageUtil.getStorageInstance(activity, historyBook.getId(), historyBook.getCsid());
						File sdCardCacheDir  = new File(mStorage.getSDCardCacheDir(historyBook.getId(), historyBook.getCsid()));
				        File bodyCacheDir    = new File(mStorage.getBodyCacheDir  (historyBook.getId(), historyBook.getCsid()));
				        Util.deleteFileDistinctSpecifiedFilesForNoCache(sdCardCacheDir, new String[]{"cover.png"});
				        Util.deleteFileDistinctSpecifiedFilesForNoCache(bodyCacheDir,   new String[]{"cover.png"});
					}
					else {
						mHandler.post(new Runnable() {
							public void run() {
								showFileNotFoundDialog();
							}
						});
						return;
					}
				}
			} catch (Exception e) {
				// A failed check is only logged, and opening continues with the stored URL.
				e.printStackTrace();
			}
        }

        // ダウンロードモードがあるか、オンラインであれば閲覧処理へ進む
        if ((historyBook.isHavingDownloadMode())||(NetworkUtil.isConnected(getApplicationContext()))) {
			// Reached when the book has a download mode or the device is online; otherwise the
			// offline dialog is posted at the end.
			mStorage = StorageUtil.getStorageInstance(activity, historyBook.getId(), historyBook.getCsid());
	        // ibook.xmlを取得できているか。無いならばDL
			if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
				// なかったら、ibook.xmlをもう1つの領域で探す。
				if (FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))) {
					// もう一方の領域にあれば、保存先の設定を切り替える
			        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			        Boolean isSDCard = mSharedPreferences.getBoolean(AppConstants.SP_IS_SD_CARD, false);
					mSharedPreferences.edit().putBoolean(AppConstants.SP_IS_SD_CARD,!isSDCard).commit();
			        // The preference flip is committed, so it outlasts this call. mStorage is
			        // rebuilt so every later path helper uses the switched area, and nothing is
			        // downloaded.
			        mStorage = StorageUtil.getStorageInstance(activity, historyBook.getId(), historyBook.getCsid());
				}
				else {
					String downloadFile;
					downloadFile = "ibook.xml";
					try {
						// The URL is the book URL, then the file name, then the author string, the
						// pattern used for each XML download here. The file is saved with mKey and
						// the book's DRM flag. A false result or an exception posts the
						// download-not-found dialog and ends the thread.
						boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(historyBook.getId()),
		                		historyBook.getBookUrl() + downloadFile + historyBook.getAuthorString(),
		                		mKey,
		                		historyBook.isDrm());
						if (!isBookXMLExists) {
							mHandler.post(new Runnable() {
								public void run() {
									BookUtil.showDownloadFileNotFoundDialog(activity, null, null);
								}
							});
	                		return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								BookUtil.showDownloadFileNotFoundDialog(activity, null, null);
							}
						});
	                	return;
					}
				}
			}

			        	BookReloadResult bookReloadResult;
			        		// The stand-by layout is requested here. It stays until a later
			        		// hideStandByImage, including the one in onResume.
			        		showStandByImage();

			        		try {
			        			String bookId = historyBook.getId();
			        			int    bookCsid = historyBook.getCsid();
			        			// A book not yet read takes the first-read path. It returns before
			        			// the mIsThreadRunning check below, so its posted routing runs
			        			// even if the screen stopped in the meantime.
			        			if (!historyBook.isReaded()) {
			        				if (NetworkUtil.isConnected(activity)) {
			        					// Stored before the downloads so that the posted
			        					// reading-mode step, which runs on the main thread after
			        					// them, finds the book.
			        					mHistoryBookForReloadConfirmed = historyBook;
			        					// Parses the cached ibook.xml and fetches the book's other
			        					// XML files on this thread, then hands over to
			        					// showReadingModeSelectDialog, which parses the same file
			        					// again.
			        					ArrayList<Book> mBooks = new BookXMLParser().parse(getBookFilePath(bookId),
			        							mKey, historyBook.isDrm());
			        					// ダウンロード
			        					downloadXMLFile(mBooks, historyBook);
			        					mHandler.post(new Runnable() {
			        						public void run() {
			        							showReadingModeSelectDialog(null);
			        						}
			        					});
			        					return;
			        				}
			        				else {
			        					mHandler.post(new Runnable() {
			        						public void run() {
			        							showOfflineAlert();
			        						}
			        					});
			        					return;
			        				}
			        			}
			        			else {
			        				if (NetworkUtil.isConnected(activity)) {
			        					// An already-read book is reloaded first while online; the
			        					// result later decides between the reload confirmation and
			        					// opening directly.
			        					bookReloadResult = BookUtil.reloadBook(activity,
			    		        				                               mStorage,
			    		                        							   historyBook.getBookUrl(),
			    		                        							   historyBook.getId(),
			    		                        							   historyBook.getCsid(),
			    		                        							   historyBook.getAuthorString(),
			    		                        							   getBookFilePath(bookId),
			    		                        							   mKey);
			                    	    // 本のibook.xmlを取得
			                    	    boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(bookId),
			                    	    		                                        historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString(),
			                    	    		                                        mKey,
			                    	    		                                        historyBook.isDrm());
			                    	    // After the reload, ibook.xml is downloaded again over the
			                    	    // cached copy. If that fails, the stand-by layout is
			                    	    // hidden and the file-not-found dialog is posted.
			                    	    if (!isBookXMLExists) {
			                    	    	hideStandByImage();
											mHandler.post(new Runnable() {
												public void run() {
													showFileNotFoundDialog();
												}
											});
			                    	    	return;
			                    	    }

			                    	    // Bookオブジェクトの内容チェック
			                    	    ArrayList<Book> mBooks = new BookXMLParser().parse(getBookFilePath(bookId), mKey, historyBook.isDrm());
			                    	    // The first parsed book must carry a non-blank total; a
			                    	    // blank total is handled like a missing file.
			                    	    if ("".equals(mBooks.get(0).getTotal())) {
		                    	    		hideStandByImage();
											mHandler.post(new Runnable() {
												public void run() {
													showFileNotFoundDialog();
												}
											});
		                    	    		return;
			                    	    }

			                    	    // Flags from the fresh XML are copied into the stored
			                    	    // record before the other files are fetched.
			                    	    historyBook.setHavingDownloadMode(mBooks.get(0).getIsHavingDownloadMode());
			                    	    historyBook.setHavingisNoCache(mBooks.get(0).getIsHavingNoCache());
			                    	    mHistoryBookModel.updateHistoryBook(historyBook);

			    		        	    // 本のibook.xml以外のxmlを取得
			                    	    downloadXMLFile(mBooks, historyBook);

			                    	    // システム系ファイルのダウンロード
			                    	    boolean isDownloadMode = false;
			                    	    // Built with download mode off and started here. This
			                    	    // activity is its first argument and implements
			                    	    // SystemFileDownloadable.
			                    	    SystemFileDownloadTask systemTask = new SystemFileDownloadTask(
			                    	    		activity,
			    		                		getLinkFilePath(bookId),
			    		                		getPageLinkFilePath(bookId),
			    		                		getPagesFilePath(bookId),
			    		                		getFileListLinkFilePath(bookId),
			    		                		historyBook.getBookUrl(),
			    		                		bookId,
			    		                		bookCsid,
			    		                		mStorage, historyBook.getAuthorString(), mKey, isDownloadMode, historyBook.isDrm()
			    		                		);
			                        	systemTask.execute();

			        				} else {
			        					// オフラインのため更新せずに閲覧してよいか確認する
			                    		showServerContentsNotFoundDialog(historyBook);
			                    		// showServerContentsNotFoundDialog posts its own dialog to
			                    		// mHandler, so it is called directly from this thread; the
			                    		// stand-by layout stays up while that dialog shows.
			                    		return;
			        				}

			        			}
			        		} catch (Exception e1) {
			        			// 更新に失敗したが、キャッシュがあれば閲覧してよいか確認する
			        			if (FileCache.isExists(getBookFilePath(historyBook.getId()))) {
				            		// Any exception in the stages above lands here. If ibook.xml
				            		// is still cached, the user is offered the cached copy;
				            		// otherwise the stand-by layout goes and the request-failure
				            		// dialog is posted.
				            		showServerContentsNotFoundDialog(historyBook);
				            		return;
			        			}

			    	    		hideStandByImage();
			            		mHandler.post(new Runnable() {
			            			public void run() {
			            				showServerRequestFailureDialog();
			            			}
			            		});
			            		return;
			        		}

	    	        		// Only the reload path of an already-read book gets here, and that
	    	        		// path is the only one that assigns bookReloadResult.
	    	        		if (!mIsThreadRunning) {
				        		hideStandByImage();
	    	        		} else {
	    	        			// Changed contents: the confirmation dialog is posted, the
	    	        			// downloaded-file count is reset to 0 and saved, and the book is
	    	        			// stored for BookReloadConfirmed, which continues through
	    	        			// showReadingModeSelectDialog.
	    	        			if (bookReloadResult.isContentsReloaded()) {
			        				 mHandler.post(new Runnable() {
			        				 	public void run() {
			        				 		BookUtil.showReloadConfirmDialog(activity, activity);
			        				 	}
			        				 });
									 historyBook.setDownloadedFileCount("0");
									 mHistoryBookModel.updateHistoryBook(historyBook);
									 mHistoryBookForReloadConfirmed = historyBook;
			        			} else {
			        	        	// Unchanged contents: the history date is stamped and saved.
			        	        	// Books without a download mode then go through the online
			        	        	// dialog; the rest go straight to the viewer.
			        	        	historyBook.setHistory_date(Util.getCurrentTime());
			        	        	mHistoryBookModel.updateHistoryBook(historyBook);

			        	        	if (!historyBook.isHavingDownloadMode()) {
			        	        		mHandler.post(new Runnable() {
			        	        			public void run() {
			        	        				showAfterOnclickOnlineDialog(historyBook);
			        	        			}
			        	        		});
			        	        	} else {
			        	        		mHandler.post(new Runnable() {
			        	        			public void run() {
			        	        				transitionToViewer(historyBook);
			        	        			}
			        	        		});
			        	        	}
			        			}
	    	        		}
        } else {
		    // No download mode and no connection: nothing is fetched, the stand-by layout was
		    // never raised, and the offline dialog is posted.
		    mHandler.post(new Runnable() {
		    	public void run() {
		    		showAfterOnclickOfflineDialog();
		    	}
		    });
        }
			}
		});
		thread.start();
	}

	/**
	 * リロード後のxml取得の為の、別メソッド化
	 * @param mBooks
	 * @param historyBook
	 * @throws Exception
	 */
	private void downloadXMLFile(
			ArrayList<Book> mBooks,
			HistoryBook historyBook) throws Exception {
		// Fetches the book's XML files other than ibook.xml, each into the path mStorage gives,
		// from book URL + file name + author string, using mKey and the DRM flag. mBooks must hold
		// at least one book, since only the first is read. A false result from a save does not
		// stop the sequence. An exception ends it and goes to the caller's catch, which decides
		// what the user sees.
		String bookId = historyBook.getId();
		// A non-empty zoom folder means an HD edition exists; its ibook.xml is fetched from the
		// ipad/ subpath into the HD path.
		if (!mBooks.get(0).getZoomsdFolder().equals("")) {
		    // HD用のibook.xmlを取得
		    FileCache.saveXMLFile(getHDBookFilePath(),
		    		historyBook.getBookUrl() + "ipad/" + "ibook.xml" + historyBook.getAuthorString(),
		    		mKey,
		    		historyBook.isDrm());
		}

        // システム系ファイルのダウンロード
	    FileCache.saveXMLFile(getLinkFilePath(bookId),
	    		historyBook.getBookUrl() + "link.xml" + historyBook.getAuthorString(),
	    		mKey,
	    		historyBook.isDrm());

	    // システム系ファイルのダウンロード
	    FileCache.saveXMLFile(getPageLinkFilePath(bookId),
	    		historyBook.getBookUrl() + "pagelink.xml" + historyBook.getAuthorString(),
	    		mKey,
	    		historyBook.isDrm());

	    FileCache.saveXMLFile(getContentFilePath(bookId),
	    		historyBook.getBookUrl() + "icontent.xml" + historyBook.getAuthorString(),
	    		mKey,
	    		historyBook.isDrm());

	    FileCache.saveXMLFile(getPagesFilePath(bookId),
	    		historyBook.getBookUrl() + "pages.xml" + historyBook.getAuthorString(),
	    		mKey,
	    		historyBook.isDrm());

        FileCache.saveXMLFile(getFileListLinkFilePath(bookId),
        		historyBook.getBookUrl() + "filelist.xml" + historyBook.getAuthorString(),
        		mKey,
        		historyBook.isDrm());
	}

	/**
	 * Must run on the main thread; the worker thread reaches it only through mHandler. Texts are
	 * looked up by key through AppInfo, and OK just closes the dialog.
	 */
	private void showServerRequestFailureDialog() {
		System.out.println("booklist22");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookListActivity.this);
        alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        alertDialogBuilder.setMessage(AppInfo.getString("util_outer_alert_recheck_network_connection"));
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) { /* 動作は起こさない */ }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

	/**
	 * 表示設定ダイアログ表示
	 */
	private void showDisplayConfigDialog() {
    	// Item positions map to actions. Item 0 opens the shelf screen with the current shelf,
    	// both search words and the range, then finishes. Item 1 does nothing. Item 2 opens
    	// HistoryBookListActivity with the shelf and web search word, then finishes. Cancel only
    	// closes.
    	final String[] DIALOG_ITEM = {getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
    								  getString(R.string.util_outer_alert_displayconfig_booklist_item),
    								  getString(R.string.util_outer_alert_displayconfig_historybook_item)};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookListActivity.this);

        alertDialogBuilder.setTitle(AppInfo.getString("util_outer_label_displayconfig_dialogtitle"));
        alertDialogBuilder.setItems(DIALOG_ITEM , new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		if (which == 0) { //「本棚形式で表示」の場合
        			Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
        			intent.putExtra("book_group_id", mBookGroupId);
        			intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
        			intent.putExtra("searchWord", mSearchWordOnWeb);
        			intent.putExtra("CalledClass", "BookListActivity");
        			intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALL, mShowRange == ShowRange.All);
                    startActivity(intent);
                    finish();
        		} else if (which == 1) { //「本棚リスト形式で表示」の場合
        		} else if (which == 2) { //「閲覧履歴リスト形式で表示」の場合
        			Intent intent = new Intent(getApplicationContext(), HistoryBookListActivity.class);
        			intent.putExtra("CalledClass", "BookListActivity");
        			intent.putExtra("book_group_id", mBookGroupId);
        			intent.putExtra("searchWord", mSearchWordOnWeb);
        			startActivity(intent);
        			finish();
        		}
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.util_cancel),new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog,int id) {
        		// 閉じるだけ。動作なし
        	}
        }).create().show();
	}

	/**
	 * Called from the worker thread in onBookImageClicked. The layout swap and the flag update are
	 * posted, so mIsShowStandByImage turns true only when the main thread runs the runnable. The
	 * keyboard is hidden directly when a view has focus.
	 */
	public void showStandByImage(){
		if(getCurrentFocus() != null){
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIsShowStandByImage = true;
			    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
	    		mainLayout.setVisibility(View.GONE);
		    	RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
	    		standByLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Posts its work, so it can be called from the worker thread or the main thread; repeated
	 * calls set the same visibilities again.
	 */
	public void hideStandByImage(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
        		mIsShowStandByImage = false;
			    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
        		mainLayout.setVisibility(View.VISIBLE);
	    		RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
        		standByLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Reached only through mHandler, from the worker's URL-check and reload failures; OK does
	 * nothing.
	 */
	private void showFileNotFoundDialog() {
		System.out.println("booklisst33");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookListActivity.this);

        alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
        alertDialogBuilder.setPositiveButton(R.string.util_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	/* 動作は起こさない */
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

	/**
	 * Posts its dialog itself, so the worker thread can call it directly. OK reads the cached copy
	 * without reloading: it stamps and saves the history date, then shows the online dialog or the
	 * viewer depending on download mode. Cancelling hides the stand-by layout; OK does not.
	 */
	private void showServerContentsNotFoundDialog(final HistoryBook histBook) {
		final Activity activity = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		        alertDialogBuilder.setMessage(R.string.util_outer_alert_view_at_offline);
		        alertDialogBuilder.setPositiveButton(R.string.util_ok,new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog,int id) {
		        		// OKを押された
		        		// リロードせず、FileCacheは壊さず、そのまま閲覧開始する。
						histBook.setHistory_date(Util.getCurrentTime());
						mHistoryBookModel.updateHistoryBook(histBook);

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
	 * Posted on the first-read path when offline. OK dismisses the dialog, sets RESULT_OFFLINE as
	 * this activity's result and hides the stand-by layout.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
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
	 * 閲覧画面へ遷移
	 * @param historyBook
	 */
	private void transitionToViewer(final HistoryBook historyBook) {
		// Marks the book as in the history list once, then fills a Viewer from the record. The
		// turn style comes from mIsRich and the book path from mStorage's cache directory; the
		// view mode is 3 with a download mode and 5 without. mStorage must already be built for
		// this book. A Viewer_Exception from start is logged and the stand-by layout is hidden.
		if (!historyBook.isInHistoryList()) {
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}

		//Viewerのインスタンスを作る。
		Viewer viewer = new Viewer(this);

		if (mIsRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}
		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setBookId(historyBook.getId());
		viewer.setBookCsid(historyBook.getCsid());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
		viewer.setBookPath(mStorage.getCacheDir());
		if(historyBook.isHavingDownloadMode()){
			viewer.setViewMode(3);
		}
		else{
			viewer.setViewMode(5);
		}
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(historyBook.isSpread());

		AppInfo.setStatusBarHeight(Util.getStatusBarHeight());

		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
			hideStandByImage();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with onBookImageClicked, which sets the flag again on the next tap.
		mIsThreadRunning = false;
	}

	@Override
	public void systemFileDownloaded(Boolean result) {

	}

    /**
     * 指定したBookのCacheファイルを削除します。
     * @param bookId
     * @param bookCsid
     */
    protected void deleteCacheFileOfBook(String bookId, int bookCsid) {
        // Removes both cache directories of the given book entirely, cover included. The URL
        // change in onBookImageClicked, by contrast, keeps cover.png. mStorage must be set.
        File sdCardCacheDir  = new File(mStorage.getSDCardCacheDir(bookId, bookCsid));
        File bodyCacheDir    = new File(mStorage.getBodyCacheDir  (bookId, bookCsid));
        Util.deleteFile(sdCardCacheDir);
        Util.deleteFile(bodyCacheDir);
    }

	/**
	 * Entered from showReadingModeSelectDialog when the parsed book has the no-cache flag. It
	 * marks the pending book read, stamps the date, merges the parsed data with false as the third
	 * argument, and saves the record. The download-mode flag as merged then picks the online
	 * dialog or the viewer.
	 */
	public void noCache(final Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}
	/**
	 * Same steps as noCache, but merges with true as the third argument; chosen when the parsed
	 * book lacks the no-cache flag.
	 */
	public void downloadModeSelected(final Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/**
	 * リロード確認ダイアログ＞［OK］ボタン押下時の処理。
	 */
	@Override
	public void BookReloadConfirmed() {
		// Continues to the reading-mode step with the book the reload path stored as
		// mHistoryBookForReloadConfirmed.
		showReadingModeSelectDialog(null);
	}

	/**
	 * 閲覧モード選択ダイアログ表示
	 */
	private void showReadingModeSelectDialog(final BookReloadResult bookReloadResult) {

		// No dialog is built here. The pending book's cached ibook.xml is parsed again, and the
		// first book's no-cache flag routes to noCache or downloadModeSelected. It runs on the
		// main thread, through mHandler or the reload confirmation, and needs
		// mHistoryBookForReloadConfirmed and mStorage set.
		ArrayList<Book> books = new BookXMLParser().parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()),
        		mKey, mHistoryBookForReloadConfirmed.isDrm());
		Book book = books.get(0);
		if (book.getIsHavingNoCache()) {
			noCache(book);
		} else {
			downloadModeSelected(book);
		}

		return;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_RETURN_FROM_REGIST changes state: the returned web search word replaces
		// mSearchWordOnWeb, and a missing word is stored as empty.
		if (resultCode==AppConstants.RESULT_RETURN_FROM_REGIST) {
	        mSearchWordOnWeb = data.getStringExtra("searchWord");
	        if (mSearchWordOnWeb==null) {
	        	mSearchWordOnWeb = "";
	        }
		}
	}

	/**
	 * Does nothing while offline; when online, its OK opens the viewer. The message is a resource
	 * id found by name through AppInfo.
	 */
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {
		if(NetworkUtil.isConnected(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
			builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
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
	 * Posted by onBookImageClicked when the book has no download mode and the device is offline;
	 * OK only dismisses.
	 */
	public void showAfterOnclickOfflineDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
		builder.setPositiveButton(R.string.util_ok, new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Maps a tapped row back to its HistoryBook by matching the bean's id and csid against
	 * mHistoryBooks and taking the first match. A row with no bean or no matching record is
	 * ignored; otherwise the book opens on a new worker thread.
	 */
	public class ClickEvent implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BookBean bookBean = (BookBean) mAdapter.getItem(position);

			if (bookBean!=null) {
				HistoryBook historyBook = null;
				for (HistoryBook hb : mHistoryBooks) {
					if (hb.getId().equals(bookBean.getId())
							&&
						hb.getCsid()==bookBean.getBookCsid()) {
						historyBook = hb;
						break;
					}
				}
				if (historyBook!=null) {
					onBookImageClicked(historyBook);
				}
			}
		}
	}

}
