/*
 * Robolectric tests for the shelf screen: switching the display form, edit mode (reorder, delete,
 * move to another shelf), and system events (missing SD card, rotation and locale change). setUp
 * downloads two books' XML files and cover into per-book cache folders and stores their rows;
 * book2 is also in the history. startShelf launches the shelf from the launcher Intent with a
 * faked running task and waits until every cover is visible. The helpers then press or drag covers
 * and drain the main looper. Tests check both the views and the model rows, which the shelf and
 * the other screens share through the model singleton.
 */
package com.ixrenex.ixrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.ixrenex.ixrenex.activity.BookGroupListActivity;
import com.ixrenex.ixrenex.activity.BookListActivity;
import com.ixrenex.ixrenex.activity.HistoryBookListActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The shelf's display switch, edit mode (delete, move to another shelf) and system events (issue 9: S6, S7, S12). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfEditTest {

	/**
	 * The files storeBook fetches for each book, each saved by this name in the book's cache
	 * folder.
	 */
	private static final String[] XML_FILES = { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml", "pages.xml",
			"filelist.xml" };

	private Context mApp;
	private HistoryBookModel mModel;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetModels();
		TestSupport.startServer();
		mApp = RuntimeEnvironment.getApplication();
		mModel = HistoryBookModel.getInstance(mApp);
		// book1 (sortNo 1) is not in the history and book2 (sortNo 2) is, so the history screen
		// lists one book while the shelf and list show two.
		storeBook("book1", "pw1111", 1, false);
		storeBook("book2", "pw2222", 2, true);
	}

	/** Stores a book as BookRegisterActivity does: its files from the server in its cache folder, then its row. */
	private void storeBook(String id, String password, int sortNo, boolean inHistory) throws Exception {
		// The same device id serves as the key for both the saves and the parse.
		String key = Util.getDeviceId(mApp);
		String url = "http://www.ebook-portal.example/books/" + id + "/";
		// The folder is named after the book id under the cache dir; the edit-mode test waits for
		// book1's to disappear after the delete.
		File dir = new File(mApp.getCacheDir(), id);
		dir.mkdirs();
		for (String name : XML_FILES) {
			FileCache.saveXMLFile(new File(dir, name).getPath(), url + name, key, true);
		}
		FileCache.saveJpegFile(new File(dir, "cover.png").getPath(), url + "cover.jpg", key, true);
		Book book = new BookXMLParser().parse(new File(dir, "ibook.xml").getPath(), key, true).get(0);
		HistoryBook row = new HistoryBook();
		row.setId(id);
		row.setCsid(1);
		row.setPassword(password);
		row.setBookUrl(url);
		row.setAuthorString("");
		mModel.setHistoryBookData(row, book, book.getIsHavingDownloadMode(), true);
		row.setBookGroupId(0);
		row.setSortNo(sortNo);
		// The current time is stored as the history date.
		row.setHistory_date(Util.getCurrentTime());
		row.setIsInBookShelf(true);
		row.setIsInHistoryList(inHistory);
		mModel.insertOrUpdateHistoryBook(row);
	}

	/** Starts the shelf from the launcher Intent, in a task of its own (Robolectric keeps no task list). */
	private ActivityController<BookShelfActivity> startShelf() throws Exception {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		// Asserting the launcher target first makes the manifest a tested part of the start path.
		assertEquals(BookShelfActivity.class.getName(), launch.getComponent().getClassName());
		// A single task with the shelf at its base and one activity is installed on the shadow
		// ActivityManager, so code that asks for running tasks finds the shelf at the root.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = launch.getComponent();
		task.numActivities = 1;
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		ActivityController<BookShelfActivity> shelf = Robolectric.buildActivity(BookShelfActivity.class, launch).setup();
		// Covers appear asynchronously, so the shelf is only returned once every one is visible.
		waitForCovers(shelf.get());
		return shelf;
	}

	/** The shelf's book covers, in shelf order. */
	private static List<ImageView> covers(Activity shelf) {
		List<ImageView> covers = new ArrayList<ImageView>();
		AbsoluteLayout grid = (AbsoluteLayout) shelf.findViewById(R.id.book_shelf_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only DraggableRelativeLayout children are books; any other child of the grid is
			// skipped.
			if (grid.getChildAt(i) instanceof DraggableRelativeLayout) {
				covers.add((ImageView) ((DraggableRelativeLayout) grid.getChildAt(i))
						.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE));
			}
		}
		return covers;
	}

	private static void waitForCovers(final Activity shelf) throws Exception {
		// The check passes once no cover is hidden; an empty shelf passes at once.
		TestSupport.waitFor(() -> {
			for (ImageView cover : covers(shelf)) {
				if (cover.getVisibility() != View.VISIBLE) {
					return false;
				}
			}
			return true;
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the cover, holds it and drags it onto the other cover, then lets go (screen coordinates). */
	private static void drag(ImageView cover, View onto) {
		int[] from = new int[2];
		int[] to = new int[2];
		cover.getLocationOnScreen(from);
		onto.getLocationOnScreen(to);
		// The target point is the other cover's centre; the press starts 5 px inside the dragged
		// cover's top-left corner.
		to[0] += onto.getWidth() / 2;
		to[1] += onto.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		// All three events go to the dragged cover, even while the pointer is over the other
		// cover.
		cover.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0] + 5, from[1] + 5, 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, to[0], to[1], 0));
		// The one-second idle runs whatever the drop scheduled before the model is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Delivers the broadcast as Android does: a receiver that a screen registered gets that screen as its
	 * Context (ContextImpl.getOuterContext()); Robolectric would hand it the screen's base context.
	 */
	private void sendLocaleChanged(Activity... screens) {
		Intent intent = new Intent(Intent.ACTION_LOCALE_CHANGED);
		for (ShadowApplication.Wrapper registered : shadowOf((Application) mApp).getRegisteredReceivers()) {
			for (Activity screen : screens) {
				// Only receivers registered with this screen's base context and matching the
				// locale action are called, and they get the Activity itself.
				if (registered.context == screen.getBaseContext() && registered.intentFilter.matchAction(intent.getAction())) {
					registered.broadcastReceiver.onReceive(screen, intent);
				}
			}
		}
	}

	@Test
	public void displayDialogSwitchesToListAndHistory() throws Exception {
		BookShelfActivity shelf = startShelf().get();
		shelf.findViewById(R.id.displayconfig_button).performClick();
		// Item 1 switches to the book list; the shelf starts it and finishes itself.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent toList = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookListActivity.class.getName(), toList.getComponent().getClassName());
		assertTrue(shelf.isFinishing());
		BookListActivity list = Robolectric.buildActivity(BookListActivity.class, toList).setup().get();
		assertEquals(2, list.getListView().getAdapter().getCount());

		// The first shelf is finishing, so a fresh one is started for the history switch.
		shelf = startShelf().get();
		shelf.findViewById(R.id.displayconfig_button).performClick();
		// Item 2 switches to the history list, which shows only book2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent toHistory = shadowOf(shelf).getNextStartedActivity();
		assertEquals(HistoryBookListActivity.class.getName(), toHistory.getComponent().getClassName());
		assertTrue(shelf.isFinishing());
		HistoryBookListActivity history = Robolectric.buildActivity(HistoryBookListActivity.class, toHistory).setup()
				.get();
		assertEquals(1, history.getListView().getAdapter().getCount());
	}

	@Test
	public void editModeDeletesOneBookAndMovesAnotherToTheSecondShelf() throws Exception {
		// A bookmark on book1 lets the test show that deleting the book also removes its
		// bookmarks.
		Bookmark mark = new Bookmark();
		mark.setBookId("book1");
		mark.setBookCsid(1);
		mark.setPageNum(2);
		BookmarkModel.getInstance(mApp).addBookmark(mark);
		assertEquals(1, BookmarkModel.getInstance(mApp).getBookmarks("book1", 1).size());
		final File cache1 = new File(mApp.getCacheDir(), "book1");
		// Sixty rows placed in group 2, with no files, fill that shelf so that moving a book there
		// is refused.
		for (int i = 1; i <= 60; i++) {
			HistoryBook full = new HistoryBook();
			full.setId("full" + i);
			full.setCsid(1);
			full.setBookGroupId(2);
			full.setSortNo(i);
			full.setIsInBookShelf(true);
			mModel.insertOrUpdateHistoryBook(full);
		}

		ActivityController<BookShelfActivity> controller = startShelf();
		BookShelfActivity shelf = controller.get();
		// In edit mode, dragging cover 1 onto cover 0 swaps the two sort numbers: book2 becomes 1
		// and book1 becomes 2.
		shelf.findViewById(R.id.editmode).performClick();
		drag(covers(shelf).get(1), covers(shelf).get(0));
		assertEquals(1, mModel.getHistoryBookByBookId("book2", 1).getSortNo());
		assertEquals(2, mModel.getHistoryBookByBookId("book1", 1).getSortNo());

		covers(shelf).get(0).performClick();
		// Delete after selecting a cover. The asserts below show that book1 goes, with its
		// bookmarks and its cache folder.
		shelf.findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(mModel.getHistoryBookByBookId("book1", 1));
		assertEquals(0, BookmarkModel.getInstance(mApp).getBookmarks("book1", 1).size());
		// The folder is removed asynchronously, so the test polls for it.
		TestSupport.waitFor(() -> !cache1.exists());
		waitForCovers(shelf);
		assertEquals(1, covers(shelf).size());

		shelf.findViewById(R.id.editmode).performClick();
		covers(shelf).get(0).performClick();
		shelf.findViewById(R.id.move).performClick();
		// Move opens the shelf list for a result; the shelf is paused and stopped as it would be
		// behind that screen.
		ShadowActivity.IntentForResult toGroups = shadowOf(shelf).getNextStartedActivityForResult();
		controller.pause().stop();
		BookGroupListActivity groups = Robolectric.buildActivity(BookGroupListActivity.class, toGroups.intent).setup()
				.get();
		ListView shelves = groups.getListView();
		// Item 2 is the shelf filled above: the group screen shows the no-space alert, formatted
		// with 3, and stays open.
		shelves.performItemClick(shelves.getChildAt(2), 2, shelves.getAdapter().getItemId(2));
		assertEquals(String.format(mApp.getString(R.string.outer_alert_bookshelf_no_enough_space), 3),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(groups.isFinishing());
		// Item 1 is accepted and the group screen finishes with its result.
		shelves.performItemClick(shelves.getChildAt(1), 1, shelves.getAdapter().getItemId(1));
		assertTrue(groups.isFinishing());
		// The app targets API 22, so Android hands the result to the stopped shelf before restarting it.
		shadowOf(shelf).receiveResult(toGroups.intent, shadowOf(groups).getResultCode(),
				shadowOf(groups).getResultIntent());
		controller.restart().resume();
		waitForCovers(shelf);

		// book2 is now in group 1, the header shows the second shelf's name, and the shelf shows
		// book2 alone.
		assertEquals(1, mModel.getHistoryBookByBookId("book2", 1).getBookGroupId());
		assertEquals(mApp.getString(R.string.util_outer_label_bookshelfname2),
				((TextView) shelf.findViewById(R.id.textView1)).getText().toString());
		assertEquals(1, covers(shelf).size());

		// Back to the first shelf; this time the result comes after onStart, as newer platforms deliver it.
		shelf.findViewById(R.id.editmode).performClick();
		covers(shelf).get(0).performClick();
		shelf.findViewById(R.id.move).performClick();
		toGroups = shadowOf(shelf).getNextStartedActivityForResult();
		controller.pause().stop();
		groups = Robolectric.buildActivity(BookGroupListActivity.class, toGroups.intent).setup().get();
		shelves = groups.getListView();
		// Item 0 sends the book back to the first shelf.
		shelves.performItemClick(shelves.getChildAt(0), 0, shelves.getAdapter().getItemId(0));
		controller.restart();
		shadowOf(shelf).receiveResult(toGroups.intent, shadowOf(groups).getResultCode(),
				shadowOf(groups).getResultIntent());
		controller.resume();
		waitForCovers(shelf);
		assertEquals(0, mModel.getHistoryBookByBookId("book2", 1).getBookGroupId());
		assertEquals(mApp.getString(R.string.util_outer_label_bookshelfname1),
				((TextView) shelf.findViewById(R.id.textView1)).getText().toString());
		assertEquals(1, covers(shelf).size());
	}

	@Test
	public void systemEventsRotationLocaleAndMissingSdCard() throws Exception {
		// The preference asks for SD-card storage, but external storage is removed. The shelf
		// shows the no-SD alert and clears the preference.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("is_sd_card", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<BookShelfActivity> controller = startShelf();
		BookShelfActivity shelf = controller.get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.util_outer_alert_no_sd_save_in_phone),
				shadowOf(alert).getMessage().toString());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("is_sd_card", true));
		assertEquals(2, covers(shelf).size());

		// Left edge of the second book's frame in portrait. After switching to landscape it must
		// differ, which shows the grid was laid out again for the new width.
		int portraitX = ((View) covers(shelf).get(1).getParent()).getLeft();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(mApp.getResources().getConfiguration());
		waitForCovers(shelf);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, shelf.getResources().getConfiguration().orientation);
		assertEquals(2, covers(shelf).size());
		assertTrue(portraitX != ((View) covers(shelf).get(1).getParent()).getLeft());

		// The shelf is stopped under a group screen; the locale broadcast finishes both.
		controller.pause().stop();
		BookGroupListActivity groups = Robolectric.buildActivity(BookGroupListActivity.class,
				new Intent(mApp, BookGroupListActivity.class)).setup().get();
		sendLocaleChanged(shelf, groups);
		assertTrue(shelf.isFinishing());
		assertTrue(groups.isFinishing());
	}
}
