/*
 * Runs a full-text search over every page of the book and lists the hits, then sends the chosen
 * hit back to the viewer. search queues one SearchTask per page through SearchTaskManager. Each
 * task calls showResult, which appends that page's hits to the static matchTexts and counts pages
 * until all of them have reported. The list adapter is built over matchTexts itself, so changing
 * that list and calling notifyDataSetChanged is all the list needs. The static fields outlive the
 * screen, so reopening it shows the last word and hits again.
 */
package com.dalvivo.actibook.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.component.GoogleAnalyticsTrackerWrapper;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.asynctask.SearchTask;
import com.dalvivo.actibook.service.asynctask.mgr.SearchTaskManager;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;

import java.util.ArrayList;

/**
 * Searches the book's text (text/N.xml, one SearchTask per page) and lists the hits. Choosing a
 * hit returns 1008 with its index in matchTexts ("choice_highlight"); Back returns 1008 with an
 * empty Intent and mIsBackKeyPushed set.
 */
public class TextSearchActivity extends ActiBookBaseActivity {
	/** Hits of the last search in page order. The viewer highlights them after this screen closes. */
	public static ArrayList<Text> matchTexts = new ArrayList<Text>();
	/** Word of the last search, or the word the viewer was opened with. */
	public static String searchWordText = "";
	/** Index in matchTexts of the chosen hit, -1 for none. */
	public static int choiceText = -1;
	/** Read by the viewer on result 1008: true when this screen was left by Back. */
	public static Boolean mIsBackKeyPushed = false;

	private String mBookUrl;
	private String mBookId;
	private String mAuthorString;
	private boolean mIsDrm;
	private int mPageCount;
	private String[] mIndexLabels;
	private int[] mIndexPages;
	/**
	 * The device id from Util.getDeviceId, passed to every SearchTask together with the DRM flag.
	 */
	private String mKey;
	private Storage mStorage;
	private SearchTaskManager mSearchTaskManager;
	private GoogleAnalyticsTrackerWrapper mTracker = new GoogleAnalyticsTrackerWrapper();
	private EditText mSearchWord;
	private TextView mSearchInfo;
	private ProgressBar mProgressBar;
	private ResultAdapter mAdapter;
	private LayoutInflater mInflater;
	/** Pages reported by showResult for the running search. */
	private int mSearchedPageCount = 0;
	private boolean mIsSearching = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The Storage constructor also sets AppInfo's resources for the lookups below.
		mStorage = new Storage(this, intent.getStringExtra(AppConstants.EXTRA_BOOK_PATH));
		setContentView(AppInfo.getLayoutIdentifier("textsearch"));

		mBookUrl = intent.getStringExtra(AppConstants.EXTRA_BOOK_URL);
		mBookId = intent.getStringExtra(AppConstants.EXTRA_BOOK_ID);
		mAuthorString = intent.getStringExtra(AppConstants.EXTRA_AUTHOR_STRING);
		mIsDrm = intent.getBooleanExtra(AppConstants.EXTRA_IS_DRM, false);
		mPageCount = intent.getIntExtra(AppConstants.EXTRA_TOTAL, 0);
		mIndexLabels = intent.getStringArrayExtra(AppConstants.EXTRA_INDEX_LABELS);
		mIndexPages = intent.getIntArrayExtra(AppConstants.EXTRA_INDEX_PAGES);
		mKey = Util.getDeviceId(this);
		mSearchTaskManager = new SearchTaskManager(this);
		mTracker.start(intent.getStringExtra(AppConstants.EXTRA_GA_ID), this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mSearchWord = (EditText) findViewById(AppInfo.getIdIdentifier("SearchWord"));
		mSearchInfo = (TextView) findViewById(AppInfo.getIdIdentifier("text_search_info"));
		mProgressBar = (ProgressBar) findViewById(AppInfo.getIdIdentifier("text_search_progressbar"));

		findViewById(AppInfo.getIdIdentifier("search")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		mSearchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires for the keyboard's search action, or for a hardware Enter on its key-down
				// only, so one press starts one search; returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					search();
					return true;
				}
				return false;
			}
		});

		// The list shows matchTexts itself, so the hits of the last search are shown again.
		ListView listView = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
		mAdapter = new ResultAdapter(this, matchTexts);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// position is also the index in matchTexts, because the adapter is backed by that
				// same list in the same order.
				data.putExtra(AppConstants.EXTRA_CHOICE_TEXT_HIGHLIGHT, position);
				setResult(AppConstants.RESULT_RETURN_FROM_TEXTSEARCH, data);
				finish();
			}
		});

		// searchWordText is static, so the word of the previous search, or one the viewer set, is
		// put back into the box.
		if (searchWordText != null) {
			mSearchWord.setText(searchWordText);
		}
		// With force_search the stored word is searched at once; otherwise only the count of the
		// old hits is shown.
		if (intent.getBooleanExtra(AppConstants.EXTRA_FORCE_SEARCH, false)) {
			search();
		} else if (!matchTexts.isEmpty()) {
			mSearchInfo.setText(String.format(AppInfo.getString("util_viewer_textview_search_result"), matchTexts.size()));
		}
	}

	/**
	 * Starts a search for the typed word, one SearchTask per page. Ignored while a search runs,
	 * because a running task cannot be stopped and would report into the new one.
	 */
	private void search() {
		if (mIsSearching) {
			return;
		}
		// Read before the emptiness check; the keyboard is hidden in both cases.
		String word = mSearchWord.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);
		if (word.length() == 0) {
			mSearchInfo.setText(AppInfo.getString("viewer_textview_search_not_word_message"));
			return;
		}

		// The previous hits are cleared and the word is stored before any task is queued, so every
		// page reports into an empty list.
		matchTexts.clear();
		searchWordText = word;
		mAdapter.notifyDataSetChanged();
		mTracker.trackSearchEvent(word);

		mIsSearching = true;
		// showResult compares this counter with mPageCount to tell when the search is over.
		mSearchedPageCount = 0;
		mProgressBar.setVisibility(View.VISIBLE);
		mSearchInfo.setText(AppInfo.getString("util_viewer_textview_in_search"));
		// Pages run from 1 to mPageCount, the same numbering Storage uses for each page's cached
		// text path.
		for (int pageNo = 1; pageNo <= mPageCount; pageNo++) {
			mSearchTaskManager.addTask(new SearchTask(this, mStorage.getCacheTextPath(pageNo), mBookId,
					mBookUrl, mAuthorString, mKey, word, pageNo, mIsDrm));
		}
	}

	/**
	 * Called on the UI thread by SearchTask with the hits of one page. The search is over when
	 * every page has reported.
	 */
	public void showResult(ArrayList<Text> texts) {
		// Appended straight into the list the adapter shows, so hits appear as each page finishes.
		matchTexts.addAll(texts);
		mAdapter.notifyDataSetChanged();
		mSearchedPageCount++;
		// For example, with mPageCount 120 the first 119 calls only add hits; the 120th hides the
		// progress bar and shows either the not-found message or the hit count.
		if (mSearchedPageCount < mPageCount) {
			return;
		}
		mIsSearching = false;
		mProgressBar.setVisibility(View.GONE);
		if (matchTexts.isEmpty()) {
			mSearchInfo.setText(AppInfo.getString("viewer_textview_search_not_found_message"));
		} else {
			mSearchInfo.setText(String.format(AppInfo.getString("util_viewer_textview_search_result"), matchTexts.size()));
		}
	}

	/**
	 * Same rule as the viewer's navigation bar: the title of a contents entry for the page (the
	 * last one wins), else the page number.
	 */
	private String getPageName(int pageNo) {
		// Both mIndexPages and mIndexLabels must be present and of the same length. For example,
		// with entries "A" then "B" both for page 5, page 5 shows "B" and page 6 shows its
		// formatted number.
		String pageName = String.format(AppInfo.getString("util_viewer_label_page_number"), pageNo);
		for (int i = 0; i < mIndexPages.length; i++) {
			if (mIndexPages[i] == pageNo) {
				pageName = mIndexLabels[i];
			}
		}
		return pageName;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume, so only a Back press taken from this showing counts.
		mIsBackKeyPushed = false;
		Util.resumeMediaPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!mIsBackKeyPushed)
			Util.pauseMediaPlayer();
	}

	@Override
	public void onBackPressed() {
		// The viewer reads the result's Intent without a null check, so Back returns one too.
		mIsBackKeyPushed = true;
		// The same result code as a chosen hit, but without the choice_highlight extra.
		setResult(AppConstants.RESULT_RETURN_FROM_TEXTSEARCH, new Intent());
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs even while a search is still going; the manager is told to delete its tasks before
		// it is destroyed.
		mSearchTaskManager.deleteTasks();
		mSearchTaskManager.destroy();
		mTracker.stop();
	}

	public class ResultAdapter extends ArrayAdapter<Text> {
		public ResultAdapter(Context context, ArrayList<Text> texts) {
			// The layout passed here is never used for inflation, because getView inflates the
			// cell itself.
			super(context, AppInfo.getLayoutIdentifier("textsearch_cell"), texts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when the list offers one, and fills its three text fields anew
			// every time.
			if (view == null) {
				view = mInflater.inflate(AppInfo.getLayoutIdentifier("textsearch_cell"), parent, false);
			}
			Text text = getItem(position);
			TextView textTxt = (TextView) view.findViewById(AppInfo.getIdIdentifier("text_txt"));
			textTxt.setText(text.getText());
			TextView pageName = (TextView) view.findViewById(AppInfo.getIdIdentifier("page_name_txt"));
			pageName.setText(getPageName(text.getPageNum()));
			TextView pageNum = (TextView) view.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
			// For example, a hit on page 7 of 120 shows "7 / 120".
			pageNum.setText(text.getPageNum() + " / " + mPageCount);
			return view;
		}
	}
}
