package com.dalvivo.actibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvivo.actibook.activity.BookmarkListActivity;
import com.dalvivo.actibook.activity.BrowserActivity;
import com.dalvivo.actibook.activity.IndexListActivity;
import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.activity.TextSearchActivity;
import com.dalvivo.actibook.activity.ThumbnailListActivity;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.ixrenex.ixrenex.TestSupport;
import com.ixrenex.ixrenex.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The viewer's screens (issue 7, jobs V4-V7), opened from the viewer's own menu and their results
 * handed back to it: bookmarks, index and thumbnails, links, text search.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {

	private static final String BOOK_URL = "http://www.ebook-portal.example/books/book1/";

	private ActivityController<SlideViewerActivity> mController;
	private SlideViewerActivity mViewer;
	/** What the viewer started last, to hand the result back to. */
	private IntentForResult mStarted;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetModels();
		// The book's BGM and page music play through the MediaPlayer shadow, which needs to know a length.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Each test is a fresh process: no player is left paused by the test before.
		BaseViewerActivity.mPaused = false;
		BaseViewerActivity.mPageMusicPaused = false;
		LinkListActivity.mPaused = false;
		TestSupport.startServer();
		mController = openBook();
		mViewer = mController.get();
	}

	/** Fetches the book's XML files into its cache folder as registration does, then opens it as the shelf does. */
	private ActivityController<SlideViewerActivity> openBook() throws Exception {
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		Storage storage = StorageUtil.getStorageInstance(shelf, "book1", 1);
		for (String name : new String[] { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml", "pages.xml",
				"filelist.xml" }) {
			FileCache.saveXMLFile(storage.getCachePath(name), BOOK_URL + name, Util.getDeviceId(shelf), false);
		}
		Viewer viewer = new Viewer(shelf);
		viewer.setTurnStyle(2);
		viewer.setBookUrl(BOOK_URL);
		viewer.setBookId("book1");
		viewer.setBookCsid(1);
		viewer.setAuthorString("");
		viewer.setIsDrm(false);
		viewer.setDownloadCompleted(true);
		viewer.setBookPath(storage.getCacheDir());
		viewer.setViewMode(3);
		viewer.setIsSpread(false);
		viewer.start();
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		return Robolectric.buildActivity(SlideViewerActivity.class, intent).setup();
	}

	/** Shows the menu bar with the menu key, then presses one of its buttons. */
	private void pressMenuButton(String name) {
		if (mViewer.findViewById(AppInfo.getIdIdentifier("MenuBar")).getVisibility() != View.VISIBLE) {
			mViewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			mViewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
		mViewer.findViewById(AppInfo.getIdIdentifier(name)).performClick();
	}

	/** The screen the viewer started for a result, built with the viewer's Intent; the viewer goes to the back. */
	private <T extends Activity> T nextScreen(Class<T> type) {
		mStarted = shadowOf(mViewer).getNextStartedActivityForResult();
		assertEquals(type.getName(), mStarted.intent.getComponent().getClassName());
		mController.pause().stop();
		return Robolectric.buildActivity(type, mStarted.intent).setup().get();
	}

	/** The screen has finished: the viewer comes back and gets the screen's own result, as Android orders it. */
	private void returnToViewer(Activity screen) {
		assertTrue(screen.isFinishing());
		mController.restart();
		shadowOf(mViewer).receiveResult(mStarted.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		mController.resume();
	}

	private View row(AbsListView list, int position) {
		shadowOf(list).populateItems();
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Presses "yes" on the confirmation shown last; the dialog runs its listener through the looper. */
	private void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int currentPage() {
		return mViewer.mState.getCurrentPageNo();
	}

	private BookmarkListActivity openBookmarks() {
		pressMenuButton("PersonalButton");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(0);
		return nextScreen(BookmarkListActivity.class);
	}

	@Test
	public void bookmarkIsAddedListedJumpedToAndDeleted() throws Exception {
		BookmarkListActivity list = openBookmarks();
		list.findViewById(AppInfo.getIdIdentifier("TransitionToAddBookmarkButton")).performClick();
		list.onBackPressed();
		returnToViewer(list);

		mViewer.turnPageCourseLeft();
		assertEquals(2, currentPage());
		list = openBookmarks();
		AbsListView listView = (AbsListView) list.findViewById(AppInfo.getIdIdentifier("ListView"));
		assertEquals(1, listView.getAdapter().getCount());
		View bookmark = row(listView, 0);
		assertEquals("Chapter 1",
				((TextView) bookmark.findViewById(AppInfo.getIdIdentifier("bookmark_page_name_txt"))).getText().toString());
		bookmark.performClick();
		returnToViewer(list);
		assertEquals(1, currentPage());

		list = openBookmarks();
		listView = (AbsListView) list.findViewById(AppInfo.getIdIdentifier("ListView"));
		row(listView, 0).findViewById(AppInfo.getIdIdentifier("bookmark_delete_button")).performClick();
		assertEquals(0, BookmarkModel.getInstance(list).getBookmarks("book1", 1).size());
		assertEquals(0, ((AbsListView) list.findViewById(AppInfo.getIdIdentifier("ListView"))).getAdapter().getCount());
	}

	@Test
	public void thumbnailAndIndexEntryOpenTheirPage() throws Exception {
		pressMenuButton("BookInfoButton");
		ThumbnailListActivity thumbnails = nextScreen(ThumbnailListActivity.class);
		AbsListView grid = (AbsListView) thumbnails.findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"));
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(row(grid, 1), 1, 1);
		returnToViewer(thumbnails);
		assertEquals(2, currentPage());

		pressMenuButton("BookInfoButton");
		thumbnails = nextScreen(ThumbnailListActivity.class);
		thumbnails.findViewById(AppInfo.getIdIdentifier("IndexButton")).performClick();
		returnToViewer(thumbnails);
		IndexListActivity index = nextScreen(IndexListActivity.class);
		AbsListView entries = (AbsListView) index.findViewById(AppInfo.getIdIdentifier("ListView"));
		assertEquals("Chapter 2", ((TextView) row(entries, 2)).getText().toString());
		entries.performItemClick(row(entries, 2), 2, 2);
		returnToViewer(index);
		assertEquals(3, currentPage());
	}

	private TextSearchActivity search(String word) throws Exception {
		pressMenuButton("SearchButton");
		final TextSearchActivity search = nextScreen(TextSearchActivity.class);
		((EditText) search.findViewById(AppInfo.getIdIdentifier("SearchWord"))).setText(word);
		search.findViewById(AppInfo.getIdIdentifier("search")).performClick();
		TestSupport.waitFor(() -> search.findViewById(AppInfo.getIdIdentifier("text_search_progressbar"))
				.getVisibility() == View.GONE);
		return search;
	}

	@Test
	public void searchHitIsListedOpenedAndHighlighted() throws Exception {
		TextSearchActivity search = search("sample");
		AbsListView hits = (AbsListView) search.findViewById(AppInfo.getIdIdentifier("ListView"));
		assertEquals(4, hits.getAdapter().getCount());
		hits.performItemClick(row(hits, 2), 2, 2);
		returnToViewer(search);

		assertEquals(3, currentPage());
		ViewGroup highlights = (ViewGroup) mViewer.findViewById(AppInfo.getIdIdentifier("TextHightLights"));
		assertEquals(1, highlights.getChildCount());
		// The chosen hit has the book's pagesearch_color_selected (255000000).
		assertEquals(Color.argb(75, 255, 0, 0), ((ColorDrawable) highlights.getChildAt(0).getBackground()).getColor());
	}

	@Test
	public void searchForAMissingWordListsNothing() throws Exception {
		TextSearchActivity search = search("durian");
		assertEquals(0, ((AbsListView) search.findViewById(AppInfo.getIdIdentifier("ListView"))).getAdapter().getCount());
		assertEquals(AppInfo.getString("viewer_textview_search_not_found_message"),
				((TextView) search.findViewById(AppInfo.getIdIdentifier("text_search_info"))).getText().toString());
	}

	@Test
	public void webLinkOpensTheBrowserAndPageLinkAreaGoesToItsPage() throws Exception {
		pressMenuButton("LinkButton");
		LinkListActivity links = nextScreen(LinkListActivity.class);
		AbsListView list = links.getListView();
		assertEquals(3, list.getAdapter().getCount());
		row(list, 1).performClick();
		Intent browser = shadowOf(links).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		assertEquals("http://www.ixrenex.example/shop/index.html?from=book&page=1",
				shadowOf((WebView) page.findViewById(AppInfo.getIdIdentifier("webview"))).getLastLoadedUrl());
		links.onBackPressed();
		returnToViewer(links);

		// The first area of page 1 goes to page 3.
		tap(((ViewGroup) mViewer.findViewById(AppInfo.getIdIdentifier("PageLinks"))).getChildAt(0));
		LinkListActivity link = nextScreen(LinkListActivity.class);
		returnToViewer(link);
		assertEquals(3, currentPage());
	}

	@Test
	public void browserAreaAndMailLinkAskFirstThenOpenTheOtherApp() throws Exception {
		// The third area of page 1 opens the store in the external browser after a confirmation.
		tap(((ViewGroup) mViewer.findViewById(AppInfo.getIdIdentifier("PageLinks"))).getChildAt(2));
		answerYes();
		LinkListActivity link = nextScreen(LinkListActivity.class);
		Intent browser = shadowOf(link).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.ixrenex.example/shop/index.html", browser.getDataString());
		returnToViewer(link);

		mViewer.turnPageCourseLeft();
		pressMenuButton("LinkButton");
		LinkListActivity links = nextScreen(LinkListActivity.class);
		row(links.getListView(), 1).performClick();
		answerYes();
		Intent mail = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@ixrenex.example", mail.getDataString());
	}
}
