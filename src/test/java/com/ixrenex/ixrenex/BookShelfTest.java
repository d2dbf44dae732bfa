/*
 * Drives BookShelfActivity under Robolectric with native graphics. Books are added through the
 * same link-to-registration path the link test uses, and the shelf is launched as the only
 * activity of its task. The tests then tap covers, flick between shelves, search, and cycle the
 * activity through pause and resume. Rows are changed directly through HistoryBookModel to set up
 * states the shelf reacts to: shelf group, moved URL, xml key and download flags. Sign-in, cover
 * loading and downloads finish later, so dialogs, started activities and covers are awaited with
 * TestSupport.waitFor polling.
 */
package com.ixrenex.ixrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.ixrenex.ixrenex.activity.BookRegisterActivity;
import com.ixrenex.ixrenex.activity.DirectLinkReceiverActivity;
import com.ixrenex.ixrenex.activity.bookshelf.BookShelfActivity;
import com.ixrenex.ixrenex.activity.bookshelf.DraggableRelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Stream;

import stubserver.BookServer;

/** The shelf: start and turn, open a book, background download, search in the shelf (issue 9: S1, S3, S4, S5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookShelfTest {

	private Application mApp;
	private HistoryBookModel mModel;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetModels();
		TestSupport.startServer();
		mApp = RuntimeEnvironment.getApplication();
		mModel = HistoryBookModel.getInstance(mApp);
	}

	/** Adds a book as its link does: DirectLinkReceiverActivity hands it to BookRegisterActivity (S2). */
	private HistoryBook addBook(String id, String password) throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ixrenexbook:///bid=" + id + "&pwd=" + password + "&csid=1"));
		// Only create() runs, and the registration's result is never handed back, so no confirm
		// dialog or viewer follows. The book is merely stored.
		DirectLinkReceiverActivity receiver = Robolectric.buildActivity(DirectLinkReceiverActivity.class, link).create().get();
		Intent regist = shadowOf(receiver).getNextStartedActivity();
		BookRegisterActivity register = Robolectric.buildActivity(BookRegisterActivity.class, regist).setup().get();
		TestSupport.waitFor(register::isFinishing);
		// The row is read under csid 1, matching the csid=1 the link was built with.
		return mModel.getHistoryBookByBookId(id, 1);
	}

	/** Starts the app from its launcher Intent, the only activity of its task, and waits for the covers. */
	private ActivityController<BookShelfActivity> startShelf() throws Exception {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = launch.getComponent();
		task.numActivities = 1;
		// ActivityManager now reports a single task rooted at the launcher component with one
		// activity, as if the app had just been launched.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ActivityController<BookShelfActivity> shelf = Robolectric.buildActivity(BookShelfActivity.class, launch).setup();
		waitForCovers(shelf.get());
		return shelf;
	}

	/** The book tiles of the shown shelf. */
	private static ArrayList<DraggableRelativeLayout> tiles(BookShelfActivity shelf) {
		// The grid can hold children other than book tiles, so only DraggableRelativeLayout
		// children are collected.
		ViewGroup grid = shelf.findViewById(R.id.book_shelf_grid);
		ArrayList<DraggableRelativeLayout> tiles = new ArrayList<DraggableRelativeLayout>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i) instanceof DraggableRelativeLayout) {
				tiles.add((DraggableRelativeLayout) grid.getChildAt(i));
			}
		}
		return tiles;
	}

	private static ImageView cover(DraggableRelativeLayout tile) {
		return (ImageView) tile.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);
	}

	private static void waitForCovers(final BookShelfActivity shelf) throws Exception {
		TestSupport.waitFor(() -> {
			for (DraggableRelativeLayout tile : tiles(shelf)) {
				// A tile counts as loaded only when its cover is visible and has a drawable. An
				// empty shelf passes at once.
				if (cover(tile).getVisibility() != View.VISIBLE || cover(tile).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
	}

	private static String shelfName(BookShelfActivity shelf) {
		return ((TextView) shelf.findViewById(R.id.textView1)).getText().toString();
	}

	/** Waits for a dialog newer than the given one and returns it. */
	private static AlertDialog nextDialog(final Dialog previous) throws Exception {
		// Identity comparison skips a dialog the caller has already handled; passing null accepts
		// any dialog.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != previous);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static Intent nextStarted(final BookShelfActivity shelf) throws Exception {
		final Intent[] started = new Intent[1];
		// The one-element array carries the result out of the lambda. Each getNextStartedActivity
		// call removes what it returns, so successive calls give successive starts.
		TestSupport.waitFor(() -> (started[0] = shadowOf(shelf).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void startShowsTheShelfOfTheGroupAndAFlickTurnsToTheNext() throws Exception {
		addBook("book1", "pw1111");
		HistoryBook book2 = addBook("book2", "pw2222");
		// On the second shelf, as the edit mode's move leaves it.
		book2.setBookGroupId(1);
		mModel.updateHistoryBook(book2);

		BookShelfActivity shelf = startShelf().get();
		// book2 sits in group 1, so the first shelf holds only book1.
		assertEquals("Shelf 1", shelfName(shelf));
		assertEquals(1, tiles(shelf).size());
		assertTrue(shelf.findViewById(R.id.company).isShown());
		assertTrue(shelf.findViewById(R.id.sheding).isShown());

		// A flick to the left over the shelf shows the next shelf.
		View shelfView = shelf.findViewById(R.id.bookshelf_scroll_view);
		long t = SystemClock.uptimeMillis();
		// All four events share the down time t. x falls from 400 to 100 over 60 ms while y drifts
		// only 15, which the shelf takes as a left flick.
		shelfView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		shelfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 305, 0));
		shelfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 310, 0));
		shelfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 315, 0));
		assertEquals("Shelf 2", shelfName(shelf));
		assertEquals(1, tiles(shelf).size());
		waitForCovers(shelf);
	}

	@Test
	public void openingANocacheBookSignsInAgainAndAChangedUpdateAsksToReload() throws Exception {
		// Since the book was added its contents moved: the sign-in now answers another address.
		HistoryBook book2 = addBook("book2", "pw2222");
		// Only the stored row changes. Tapping the cover signs in again, and the server's address
		// replaces this one (checked below).
		book2.setBookUrl("http://www.ebook-portal.example/books/moved/");
		mModel.updateHistoryBook(book2);

		ActivityController<BookShelfActivity> controller = startShelf();
		BookShelfActivity shelf = controller.get();
		cover(tiles(shelf).get(0)).performClick();
		AlertDialog online = nextDialog(null);
		assertEquals(mApp.getString(R.string.util_outer_alert_addbook_at_online), message(online));
		assertEquals(BookServer.bookUrl("book2"), mModel.getHistoryBookByBookId("book2", 1).getBookUrl());
		online.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent viewer = nextStarted(shelf);
		assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("book2", viewer.getStringExtra("book_id"));

		// Back from the viewer; the server's book now has another <update> than the one the shelf saw.
		HistoryBook read = mModel.getHistoryBookByBookId("book2", 1);
		assertTrue(read.isReaded());
		// The stored key is set to differ from the server's current update, so the next tap asks
		// to reload. After reloading, the key becomes the server's book2-r1.
		read.setXmlkey("book2-r0");
		mModel.updateHistoryBook(read);
		// Cycling the lifecycle stands for returning from the viewer; the shelf rebuilds its
		// tiles, so covers are awaited again.
		controller.pause().stop().restart().resume();
		waitForCovers(shelf);
		cover(tiles(shelf).get(0)).performClick();
		AlertDialog reload = nextDialog(online);
		assertEquals(mApp.getString(R.string.util_outer_alert_confirm_reload), message(reload));
		reload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the reload brings a second dialog, and its positive button opens the book.
		nextDialog(reload).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("book2", nextStarted(shelf).getStringExtra("book_id"));
		assertEquals("book2-r1", mModel.getHistoryBookByBookId("book2", 1).getXmlkey());
	}

	private long cachedFiles(String bookId) throws Exception {
		// Files.walk includes the book directory itself, so the count is one more than its
		// contents. It is only compared between calls. The stream is closed by the try block.
		try (Stream<Path> files = Files.walk(new File(mApp.getCacheDir(), bookId).toPath())) {
			return files.count();
		}
	}

	@Test
	public void aReadDownloadModeBookDownloadsOnItsCoverAndSavesItsCountOnPause() throws Exception {
		addBook("book1", "pw1111");
		// Read once: opened from the shelf (the viewer itself does not run here), then back to the shelf.
		ActivityController<BookShelfActivity> controller = startShelf();
		cover(tiles(controller.get()).get(0)).performClick();
		assertEquals(RichViewerActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
		controller.pause().stop().restart().resume();
		waitForCovers(controller.get());
		DraggableRelativeLayout tile = tiles(controller.get()).get(0);
		// The tile's progress bar is found by its fixed child index.
		final ProgressBar bar = (ProgressBar) tile.getChildAt(DraggableRelativeLayout.CHILD_INDEX_DOWNLOAD_PROGRESS_BAR);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's maximum is the total file count stored on the row.
		assertEquals(bar.getMax(), mModel.getHistoryBookByBookId("book1", 1).getDownloadedTotalFileCount());
		// Waiting for more than 4 files makes sure the download is well under way before the
		// pause.
		TestSupport.waitFor(() -> bar.getProgress() > 4);

		// Pausing the shelf stops the tile's downloader and writes the count reached so far to the
		// row.
		controller.pause();
		assertFalse(tile.mCollectiveFileDownloader.isDownloading());
		HistoryBook row = mModel.getHistoryBookByBookId("book1", 1);
		assertTrue(Integer.parseInt(row.getDownloadedFileCount()) > 4);
		// A file already on its way at the pause may still land; nothing is fetched after it.
		Thread.sleep(1000);
		long cached = cachedFiles("book1");
		Thread.sleep(1500);
		assertEquals(cached, cachedFiles("book1"));
		assertFalse(row.getIsDownloadCompleted());
	}

	/** S4: a download left to run completes, and completes once when it runs again over the files already on storage. */
	@Test
	public void aShelfDownloadCompletesAlsoOverTheFilesAlreadyStored() throws Exception {
		addBook("book1", "pw1111");
		ActivityController<BookShelfActivity> controller = startShelf();
		cover(tiles(controller.get()).get(0)).performClick();
		nextStarted(controller.get());
		// The second run starts over the files the first run left on storage and must still reach
		// completion.
		for (int run = 0; run < 2; run++) {
			// A read book not downloaded, of no known total, starts its download when the shelf shows.
			HistoryBook row = mModel.getHistoryBookByBookId("book1", 1);
			// Clearing the completion flag and setting the total to 0 makes the shelf treat the
			// book as read, not downloaded, and of unknown size.
			row.setDownloadCompleted(false);
			row.setDownloadedTotalFileCount(0);
			mModel.updateHistoryBook(row);
			controller.pause().stop().restart().resume();
			TestSupport.waitFor(() -> mModel.getHistoryBookByBookId("book1", 1).getIsDownloadCompleted());
		}
	}

	@Test
	public void searchByTitleShowsTheMatchingBooksOnly() throws Exception {
		addBook("book1", "pw1111");
		addBook("book2", "pw2222");
		BookShelfActivity shelf = startShelf().get();
		assertEquals(2, tiles(shelf).size());

		EditText search = shelf.findViewById(R.id.search_in_bookshelf);
		search.setText("Two");
		// The Enter key runs the search without the button; only book2's title matches "Two".
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, tiles(shelf).size());
		// The tile's sort number ties it to book2's row.
		assertEquals(mModel.getHistoryBookByBookId("book2", 1).getSortNo(), tiles(shelf).get(0).getSortNo());

		search = shelf.findViewById(R.id.search_in_bookshelf);
		search.setText("Three");
		// The magnifier button runs the same search. With no match the shelf shows no tiles and an
		// alert instead.
		shelf.findViewById(R.id.searchglass).performClick();
		assertEquals(0, tiles(shelf).size());
		assertEquals(mApp.getString(R.string.util_outer_alert_no_books_fit_search_condition),
				message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aReadDownloadModeBookOpensFromItsCacheWhenOffline() throws Exception {
		HistoryBook book1 = addBook("book1", "pw1111");
		// The book is marked as read, so the shelf opens it from its cache instead of signing in
		// when offline.
		book1.setReaded(true);
		mModel.updateHistoryBook(book1);
		// No active network and no server: the cover tap shows the offline alert, and its positive
		// button still opens the viewer.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BookServer.stop();
		try {
			BookShelfActivity shelf = startShelf().get();
			cover(tiles(shelf).get(0)).performClick();
			AlertDialog offline = nextDialog(null);
			assertEquals(mApp.getString(R.string.util_outer_alert_view_at_offline), message(offline));
			offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent viewer = nextStarted(shelf);
			assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
			assertEquals("book1", viewer.getStringExtra("book_id"));
		} finally {
			TestSupport.startServer();
		}
	}
}
