/*
 * Robolectric tests that drive the book list, history list, store page, settings and manual
 * screens against a stub book server. Each test first seeds the shared history-book model through
 * addBook. addBook fetches the book's ibook.xml from the stub, parses it and inserts a row. Each
 * test then builds the screen from an Intent like the one its caller sends. Helpers dispatch raw
 * MotionEvents and drain the main looper, because dialog buttons, long presses and item clicks
 * arrive as queued messages. Assertions read both the widgets (the activities' static list views,
 * the latest AlertDialog) and the model rows, so every test relies on setUp resetting the models
 * and starting the server first.
 */
package com.ixrenex.ixrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.ixrenex.ixrenex.activity.BookListActivity;
import com.ixrenex.ixrenex.activity.BookRegisterTopActivity;
import com.ixrenex.ixrenex.activity.ConfigActivity;
import com.ixrenex.ixrenex.activity.DirectLinkReceiverActivity;
import com.ixrenex.ixrenex.activity.HistoryBookListActivity;
import com.ixrenex.ixrenex.activity.ManualActivity;
import com.ixrenex.ixrenex.entity.BookBean;
import com.ixrenex.ixrenex.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.BookServer;

/** The list screens: book list (S8), history (S9), store (S10), settings and manual (S11). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest {

	/**
	 * A bare Activity used only as the Context for the model, storage and device id; it is never
	 * shown.
	 */
	private Activity mActivity;
	/**
	 * Obtained through getInstance, so rows written here are the ones the screens under test read.
	 */
	private HistoryBookModel mModel;

	@Before
	public void setUp() throws Exception {
		// Reset before anything touches the model so rows from an earlier test don't change list
		// counts.
		TestSupport.resetModels();
		TestSupport.startServer();
		mActivity = Robolectric.buildActivity(Activity.class).create().get();
		mModel = HistoryBookModel.getInstance(mActivity);
		// As the launcher (the shelf) does in onStart before any other screen is reached.
		StorageUtil.getStorageInstance(mActivity, null, 1);
	}

	/** Stores a book as BookRegisterActivity.registHistoryBook does: ibook.xml in its cache folder, then the row. */
	private HistoryBook addBook(String id, String password, int sortNo, String historyDate) throws Exception {
		// Storage for this id with csid 1; its cache path is where ibook.xml is written and then
		// read back.
		Storage storage = StorageUtil.getStorageInstance(mActivity, id, 1);
		// The same device id is passed to saveXMLFile and to the parser, so the parser reads the
		// file with the key it was saved with.
		String key = Util.getDeviceId(mActivity);
		// Asserting here makes a failed download fail at its cause rather than as a parse error on
		// the next line.
		assertTrue(FileCache.saveXMLFile(storage.getCachePath("ibook.xml"), BookServer.bookUrl(id) + "ibook.xml", key, true));
		// Only the first Book the parser returns is used.
		Book book = new BookXMLParser().parse(storage.getCachePath("ibook.xml"), key, true).get(0);
		HistoryBook hb = new HistoryBook();
		hb.setId(id);
		hb.setCsid(1);
		hb.setPassword(password);
		hb.setBookUrl(BookServer.bookUrl(id));
		hb.setAuthorString("");
		mModel.setHistoryBookData(hb, book, book.getIsHavingDownloadMode(), true);
		// These fields are set after setHistoryBookData, so whatever it filled in, these are the
		// values stored.
		hb.setReaded(false);
		hb.setBookGroupId(0);
		// sortNo fixes the list order (book1 with 1 comes before book2 with 2). The historyDate
		// strings "1000" and "2000" are what the history screen's sort buttons order by.
		hb.setSortNo(sortNo);
		hb.setHistory_date(historyDate);
		// On the shelf and not in the history, so the book list shows the row.
		hb.setIsInBookShelf(true);
		hb.setIsInHistoryList(false);
		assertTrue(mModel.insertOrUpdateHistoryBook(hb));
		return hb;
	}

	/** As the shelf's display-config dialog opens the list form. */
	private static ActivityController<BookListActivity> startList() {
		Intent intent = new Intent().setClassName("com.ixrenex.ixrenex", BookListActivity.class.getName());
		// Group 0, empty search words and is_show_all true; with these extras the list holds both
		// seeded books (count 2 below).
		intent.putExtra("book_group_id", 0);
		intent.putExtra("searchWord", "");
		intent.putExtra("searchWordInBookShelf", "");
		intent.putExtra("is_show_all", true);
		// setup() takes the screen through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(BookListActivity.class, intent).setup();
	}

	private static String idAt(ListView list, int position) {
		// Reads the adapter item rather than the row view, so it also works for rows that have no
		// child view.
		return ((BookBean) list.getAdapter().getItem(position)).getId();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The latest dialog's positive button; the dialog hands the click on through the main looper. */
	private static void clickYes() {
		// The dialog must already be showing; getLatestDialog is cast to AlertDialog to reach its
		// buttons.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds a finger on the row until the list's long press fires. */
	private static void longPress(ListView list, int position) {
		// getChildAt counts only visible children, so the first visible position is subtracted; on
		// an unscrolled list, position 0 is child 0.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long down = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, at the row's vertical middle; idling the looper one second
		// lets the long-press timeout pass, so the long click fires with no ACTION_UP.
		list.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, list, row.getTop() + row.getHeight() / 2));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private static MotionEvent touch(long downTime, long eventTime, int action, View list, int y) {
		// The pointer sits at a quarter of the list's width, with no meta state.
		return MotionEvent.obtain(downTime, eventTime, action, list.getWidth() / 4f, y, 0);
	}

	@Test
	public void bookListShowsReordersDeletesAndOpensFromTheInfoDialog() throws Exception {
		addBook("book1", "pw1111", 1, "1000");
		addBook("book2", "pw2222", 2, "2000");
		ActivityController<BookListActivity> controller = startList();
		// Drain queued work so the adapter holds both rows before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = BookListActivity.mListView;
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("book1", idAt(list, 0));

		// Hold the first row, then drag it below the second one and let go.
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		// Drag trace for a row height h with the first row at top 0: down at 0.5h, move to h after
		// 300 ms, then to h + 0.75h = 1.75h (three quarters down the second row), and up there.
		int y = first.getTop() + first.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, list, y));
		list.dispatchTouchEvent(touch(down, down + 300, MotionEvent.ACTION_MOVE, list, y + first.getHeight() / 2));
		int target = second.getTop() + second.getHeight() * 3 / 4;
		list.dispatchTouchEvent(touch(down, down + 350, MotionEvent.ACTION_MOVE, list, target));
		list.dispatchTouchEvent(touch(down, down + 400, MotionEvent.ACTION_UP, list, target));
		// The screen is destroyed so the next one rebuilds its list from the model; the order
		// asserted below proves the drag was saved, not just drawn.
		controller.pause().stop().destroy();

		// A new list screen shows the new order.
		controller = startList();
		shadowOf(Looper.getMainLooper()).idle();
		list = BookListActivity.mListView;
		assertEquals("book2", idAt(list, 0));
		assertEquals("book1", idAt(list, 1));

		// A long press on book2 asks, and yes deletes it.
		longPress(list, 0);
		clickYes();
		assertNull(mModel.getHistoryBookByBookId("book2", 1));
		// The adapter shrinks in place, with no restart of the screen.
		assertEquals(1, list.getAdapter().getCount());

		// The info dialog of book1 shows its title; touching the cover opens the book.
		shadowOf(Looper.getMainLooper()).idle();
		// A click on the row's cover image opens the info dialog instead of opening the book.
		list.getChildAt(0).findViewById(R.id.list_mImageView).performClick();
		AlertDialog info = latestDialog();
		assertEquals(mModel.getHistoryBookByBookId("book1", 1).getTitle(),
				((TextView) info.findViewById(R.id.bookname)).getText().toString());
		ImageView cover = (ImageView) info.findViewById(R.id.imageView1);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1,1) inside the cover is all that is sent before the viewer
		// start is awaited.
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		BookListActivity activity = controller.get();
		// The viewer is started asynchronously, so the test polls for the started Intent.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(RichViewerActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opening the book from the dialog also marks its row as read.
		assertTrue(mModel.getHistoryBookByBookId("book1", 1).isReaded());
	}

	@Test
	public void aCoverArrivingAfterADeleteGoesToItsOwnRow() throws Exception {
		addBook("book1", "pw1111", 1, "1000");
		addBook("book2", "pw2222", 2, "2000");
		// The covers' downloads are held until book1 is deleted.
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask now goes into held instead of running, so no cover download can finish
		// before the delete.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		startList();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = BookListActivity.mListView;
		longPress(list, 0);
		clickYes();
		assertEquals("book2", idAt(list, 0));
		// The test walks a copy, so any task queued while these run does not change the list being
		// walked.
		for (Runnable download : new ArrayList<Runnable>(held)) {
			download.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The late cover neither brings back the deleted row nor adds one.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void historySortsBothWaysAndReaddsARemovedBook() throws Exception {
		HistoryBook older = addBook("book1", "pw1111", 1, "1000");
		HistoryBook newer = addBook("book2", "pw2222", 2, "2000");
		// Both were opened (so they are in the history) and then taken off the shelf.
		for (HistoryBook hb : new HistoryBook[] { older, newer }) {
			hb.setIsInHistoryList(true);
			hb.setIsInBookShelf(false);
			mModel.updateHistoryBook(hb);
		}
		// Stub-server request count for book1 before the screen opens; re-adding the book must
		// raise it by exactly one.
		int counted = BookServer.count("book1");

		Intent intent = new Intent().setClassName("com.ixrenex.ixrenex", HistoryBookListActivity.class.getName());
		intent.putExtra("CalledClass", "BookShelfActivity");
		intent.putExtra("book_group_id", 0);
		intent.putExtra("searchWord", "");
		HistoryBookListActivity activity = Robolectric.buildActivity(HistoryBookListActivity.class, intent).setup().get();
		// Up puts the older date ("1000", book1) first; down puts the newer one ("2000", book2)
		// first.
		activity.findViewById(R.id.sortbutton_up).performClick();
		assertEquals("book1", idAt(HistoryBookListActivity.mListView, 0));
		activity.findViewById(R.id.sortbutton_down).performClick();
		ListView list = HistoryBookListActivity.mListView;
		assertEquals("book2", idAt(list, 0));
		assertEquals("book1", idAt(list, 1));

		// A long press on book2 asks, and yes removes it from the history and, as it is on no shelf, for good.
		shadowOf(Looper.getMainLooper()).idle();
		longPress(list, 0);
		clickYes();
		assertEquals(1, list.getAdapter().getCount());
		assertNull(mModel.getHistoryBookByBookId("book2", 1));

		// Tapping book1 asks to put it back on the shelf, then opens it.
		AlertDialog deleted = latestDialog();
		// The click passes a null view and id 0; position 0 is book1 after the delete.
		list.performItemClick(null, 0, 0);
		TestSupport.waitFor(() -> latestDialog() != deleted);
		// The first yes puts book1 back on the shelf, which fetches it from the server once more;
		// the second yes, after that fetch, opens it.
		clickYes();
		assertTrue(mModel.getHistoryBookByBookId("book1", 1).isInBookShelf());
		TestSupport.waitFor(() -> BookServer.count("book1") == counted + 1);
		clickYes();
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer is told which book through the book_id extra.
		assertEquals("book1", viewer.getStringExtra("book_id"));

		// Offline, the read book offers its cached copy; cancelling that brings the list back.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlertDialog added = latestDialog();
		list.performItemClick(null, 0, 0);
		TestSupport.waitFor(() -> latestDialog() != added);
		assertEquals(activity.getString(R.string.util_outer_alert_view_at_offline),
				shadowOf(latestDialog()).getMessage().toString());
		// Cancelled rather than answered; the idle lets the cancel listener run before the layouts
		// are checked.
		latestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The main list layout is shown again and the stand-by layout is gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history_book_list_layout_main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.history_book_list_stand_by_layout).getVisibility());
	}

	@Test
	public void storeLoadsTheShopAndItsLinksCloseOrOpenSettings() throws Exception {
		BookListActivity list = startList().get();
		list.findViewById(R.id.company).performClick();
		// The Intent the list screen fired is reused to build the store, so the store sees exactly
		// what the list sends.
		Intent storeIntent = shadowOf(list).getNextStartedActivity();
		ActivityController<BookRegisterTopActivity> controller = Robolectric.buildActivity(BookRegisterTopActivity.class, storeIntent).setup();
		BookRegisterTopActivity store = controller.get();
		WebView web = (WebView) store.findViewById(R.id.webview);
		ShadowWebView shadowWeb = shadowOf(web);
		String shopUrl = store.getString(R.string.shop_url);
		// On create, the store loads the shop_url string into its WebView.
		assertEquals(shopUrl, shadowWeb.getLastLoadedUrl());

		// The page the stub serves, and its links as the WebView would hand them over.
		String page;
		try (InputStream in = new URL(shopUrl).openStream()) {
			// The page is read from the stub over HTTP; the \A delimiter makes Scanner return the
			// whole stream as one token.
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		// In the HTML attribute the ampersands are written as entities; the WebView would hand
		// over the decoded URL, so the test decodes it too.
		String addBook = href(page, "add_book1").replace("&amp;", "&");
		String settings = href(page, "return_set");
		String close = href(page, "return_add_book");

		// back, forward and refresh act on the WebView (which here keeps no history of its own)
		shadowWeb.pushEntryToHistory(shopUrl);
		// Two entries are pushed, then each button must call its WebView method exactly once.
		shadowWeb.pushEntryToHistory(BookServer.bookUrl("book1") + "cover.jpg");
		store.findViewById(R.id.historyback).performClick();
		assertEquals(1, shadowWeb.getGoBackInvocations());
		store.findViewById(R.id.historynext).performClick();
		assertEquals(1, shadowWeb.getGoForwardInvocations());
		store.findViewById(R.id.refresh).performClick();
		assertEquals(1, shadowWeb.getReloadInvocations());

		// The store consumes the add-book link itself. It starts an ACTION_VIEW for result with
		// that URL, which the manifest resolves to DirectLinkReceiverActivity, and the store stays
		// open.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, addBook));
		Intent view = shadowOf(store).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(addBook, view.getDataString());
		assertEquals(DirectLinkReceiverActivity.class.getName(),
				view.resolveActivity(store.getPackageManager()).getClassName());
		assertFalse(store.isFinishing());

		// The settings link starts ConfigActivity and finishes the store.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, settings));
		assertEquals(ConfigActivity.class.getName(),
				shadowOf(store).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(store.isFinishing());

		// A second store is needed because the first one is already finishing.
		BookRegisterTopActivity store2 = Robolectric.buildActivity(BookRegisterTopActivity.class, storeIntent).setup().get();
		WebView web2 = (WebView) store2.findViewById(R.id.webview);
		assertTrue(shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, close));
		assertTrue(store2.isFinishing());
	}

	private static String href(String page, String id) {
		// The id attribute must be followed by one space and then href, in that order. The
		// assertion message names the link id that was not found.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
		assertTrue(id, m.find());
		return m.group(1);
	}

	@Test
	public void settingsOpenTheManual() throws Exception {
		BookListActivity list = startList().get();
		list.findViewById(R.id.sheding).performClick();
		Intent configIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), configIntent.getComponent().getClassName());
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, configIntent).setup().get();
		// The help link opens ManualActivity; that Intent is then used to build the manual.
		config.findViewById(R.id.helplink).performClick();
		Intent manualIntent = shadowOf(config).getNextStartedActivity();
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, manualIntent).setup().get();
		String url = shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl();
		// The manual loads from the app's assets; the asset is then opened to prove it is
		// packaged.
		assertEquals("file:///android_asset/manual/index.html", url);
		InputStream in = manual.getAssets().open("manual/index.html");
		assertNotNull(in);
		in.close();
		// The back button only finishes the manual.
		manual.findViewById(R.id.manual_back_to_bookshelf_button).performClick();
		assertTrue(manual.isFinishing());
	}
}
