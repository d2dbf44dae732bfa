/*
 * Bookmark screen for one book, opened with the book and current page in intent extras. Bookmarks
 * come from the BookmarkModel singleton and are reloaded into a fresh list adapter whenever the
 * screen resumes or one is added or deleted. Choosing a row returns that page as a zero-based
 * index through setResult and finishes. Background music is paused on leaving, except when leaving
 * through the back key.
 */
package com.dalvivo.actibook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.util.Util;

import java.util.ArrayList;

/*
 * しおり管理画面
 */
public class BookmarkListActivity extends ActiBookBaseActivity {

	/**
	 * Shared model that stores, reads and deletes bookmarks.
	 */
	private BookmarkModel bookmarkModel;
	/**
	 * Rows currently shown; replaced by every loadBookmarks call and indexed by list position in
	 * ClickEvent.
	 */
	private ArrayList<Bookmark> bookmarks;
	/**バックキーが押されたかどうか。trueのときはonPauseで音楽を止めない*/
	static Boolean mIsBackKeyPushed = false;

	/**
	 * The book and page fields come from intent extras in onCreate and describe the page a new
	 * bookmark will record.
	 */
	private String mBookUrl;
	private String mBookId;
	private int mBookCsid;
	private int mPageNum;
	private int mPageCount;
	/**
	 * Defaults when extras are missing: csid 1, page number -1, page count 0.
	 */
	private String mPageName;
	ArrayList<Content> contents;
	/**
	 * Set by the CustomAdapter constructor, so it is only valid once loadBookmarks has built an
	 * adapter.
	 */
	private LayoutInflater mInflater;
	/**
	 * Screen size used to size the page-name column in each row.
	 */
	private DisplayInfo mDisplayInfo;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("bookmark"));
		mDisplayInfo = new DisplayInfo(this, 0);
		Intent intent = getIntent();
		mBookUrl = intent.getStringExtra(AppConstants.EXTRA_BOOK_URL);
		mBookId = intent.getStringExtra(AppConstants.EXTRA_BOOK_ID);
		mBookCsid = intent.getIntExtra(AppConstants.EXTRA_BOOK_CSID, 1);
		mPageNum = intent.getIntExtra(AppConstants.EXTRA_PAGE_NUMBER, -1);
		mPageName = intent.getStringExtra(AppConstants.EXTRA_PAGE_NAME);
		mPageCount = intent.getIntExtra("page_count", 0);

		bookmarkModel = BookmarkModel.getInstance(this);
		// Loads the list before the add button is wired, so the screen shows stored bookmarks
		// immediately.
		this.loadBookmarks(mBookId, mBookCsid);

		ImageView transitionToAddBookmarkButton = (ImageView) findViewById(AppInfo.getIdIdentifier("TransitionToAddBookmarkButton"));

		transitionToAddBookmarkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds a bookmark for the page this screen was opened with, stores it, and
				// reloads so the new row appears at once.
				Bookmark bookmark = new Bookmark();
				bookmark.setBookId(mBookId);
				bookmark.setBookCsid(mBookCsid);
				bookmark.setBookUrl(mBookUrl);
				bookmark.setPageNum(mPageNum);
				bookmark.setPageName(mPageName);
				bookmarkModel.addBookmark(bookmark);
				loadBookmarks(mBookId, mBookCsid);
				Log.e("TEST", "bookmark is registerd.");
			}
		});
	}

	/*
	 * リストデータのロード
	 */
	public void loadBookmarks(String book_id, int bookCsid) {
		// Each call looks the ListView up again, reattaches the item listener and sets a new
		// adapter over freshly loaded data instead of updating the old adapter.
		ListView list = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
		list.setOnItemClickListener(new ClickEvent());
		list.setScrollingCacheEnabled(false);

		bookmarks = bookmarkModel.getBookmarks(book_id, bookCsid);
		list.setAdapter(new CustomAdapter(this, AppInfo.getLayoutIdentifier("bookmark_cell"),
				bookmarks));
	}

	public void onResume() {
		super.onResume();
		// Clears any back-key flag left from before, so the next pause again stops music unless
		// back is pressed.
		mIsBackKeyPushed = false;
		// 音楽
		Util.resumeMediaPlayer();
		// Reloads so bookmarks changed while this screen was hidden appear.
		this.loadBookmarks(mBookId, mBookCsid);

	};


	@Override
	public void onPause() {
		super.onPause();
		// 音楽
		if (!mIsBackKeyPushed) {
			Util.pauseMediaPlayer();
		}
	}

	/**
	 * Any key other than back resets the flag, so only a back press immediately before leaving
	 * keeps music playing. The flag is static, so every instance of this class shares it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mIsBackKeyPushed = true;
		} else {
			mIsBackKeyPushed = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getApplicationContext(), SlideViewerActivity.class);
			Log.d("tag", "リストクリックイベント");
			// Stored page numbers are one-based and the returned index zero-based: a bookmark on
			// page 5 returns index 4. The result only reaches a caller that started this screen
			// with startActivityForResult.
			intent.putExtra(AppConstants.EXTRA_INDEX, bookmarks.get(position).getPageNum() - 1);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	// ArrayAdapter（ListViewにデータを渡す為のクラス）
	public class CustomAdapter extends ArrayAdapter<Bookmark> {
		/**
		 * Stores the inflater in the outer activity field that getView reads.
		 */
		public CustomAdapter(Context context, int xmlResource, ArrayList<Bookmark> object) {
			super(context, xmlResource, object);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// １行ずつの情報を表すビューを作る
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row on every call without reusing convertView; data is final so the
			// click handlers below can capture it.
			final Bookmark data = getItem(position);

			// XMLファイルを読み込む
			// （LayoutInflaterはlayout.xmlファイルを読み込むクラス）
			View view = mInflater.inflate(AppInfo.getLayoutIdentifier("bookmark_cell"), null);

			// ページのタイトル
			final TextView pageName = (TextView) view
					.findViewById(AppInfo.getIdIdentifier("bookmark_page_name_txt"));
			// The title takes 80 percent of the screen width, for example 864 pixels on a
			// 1080-pixel-wide screen.
			pageName.setLayoutParams(new LinearLayout.LayoutParams((int)(mDisplayInfo.getWidthPixels()*0.8),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			pageName.setText(data.getPageName());
			pageName.setTextColor(Color.rgb(50, 50, 50));

			// ページ数
			final TextView pageNum = (TextView) view
					.findViewById(AppInfo.getIdIdentifier("bookmark_page_num_txt"));
			// Shows the prefix string, the bookmarked page and the total, for example prefix then
			// "12 / 40"; the total is 0 when no page count extra was passed.
			pageNum.setText(String.valueOf(AppInfo.getString("viewer_textview_bookmarked_pagenumber")) + data.getPageNum()
					+ " / " + String.valueOf(mPageCount));

			// Whole-row click returns the page the same way ClickEvent does.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getApplicationContext(), SlideViewerActivity.class);
					Log.d("tag", "リストクリックイベント");
					intent.putExtra(AppConstants.EXTRA_INDEX, (data.getPageNum() - 1));
					setResult(RESULT_OK, intent);
					finish();

				}
			});

			// 削除ボタン
			Button deleteButton = (Button) view
					.findViewById(AppInfo.getIdIdentifier("bookmark_delete_button"));
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Deletes the bookmark, then reloads so the list matches the store.
					bookmarkModel.deleteBookmark(data);
					loadBookmarks(mBookId, mBookCsid);
				}
			});
			return view;
		}
	}

}
