/*
 * Checks that the rich viewer's page curl follows a finger and that a finished or dropped drag
 * changes the page. openBook stores the book's XML and history row, opens it through
 * Viewer.start() and builds the RichViewerActivity from the intent that start() fires. press,
 * touch and lift share mDownTime, so every MOVE and UP belongs to the gesture opened by the last
 * DOWN. Each event is followed by idling the main looper so the view's posted work runs before the
 * next one. The test paints the turner into a bitmap, samples colours at fixed fractions of its
 * width, and reads the page number from the on-screen label.
 */
package com.dalvivo.actibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.PageTurner;
import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.TestSupport;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

/** Rich mode (turn style 1): the page curl that follows the finger (issue 6, job V2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichViewerTest {

	/**
	 * File names are appended straight to this base, so it must end in a slash; the same string is
	 * stored as the row's book URL and handed to the viewer.
	 */
	private static final String BOOK_URL = "http://www.ebook-portal.example/books/book1/";

	/**
	 * Set only by openBook, so every helper that reads the screen needs openBook to have run
	 * first.
	 */
	private RichViewerActivity mViewer;
	/**
	 * Set at each press and reused by every later touch, so MOVE and UP events carry the DOWN's
	 * time as Android requires.
	 */
	private long mDownTime;
	/**
	 * Kept from openBook so the test can poll the cached page file that the background download
	 * writes.
	 */
	private Storage mStorage;

	@Before
	public void setUp() throws Exception {
		// openBook fetches the book's XML by URL, so the server has to be running before any test
		// opens a book.
		TestSupport.startServer();
		TestSupport.resetModels();
		// The book's BGM and page music play as media of one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/**
	 * Stores book1 as the registration does (its XML files in the book's cache folder, its
	 * history row), then opens it with the Viewer calls the shelf makes for that row.
	 */
	private void openBook() throws Exception {
		// A bare Activity is the context Viewer starts from; the intent it fires is read back from
		// this activity's shadow further down.
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		mStorage = StorageUtil.getStorageInstance(shelf, "book1", 1);
		// The device id is the key for both saving and parsing the XML, so the two calls have to
		// get the same value.
		String key = Util.getDeviceId(shelf);
		// These are the six files registration fetches; assertTrue stops the test at once if any
		// of them cannot be fetched or saved.
		for (String name : new String[] { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml" }) {
			assertTrue(FileCache.saveXMLFile(mStorage.getCachePath(name), BOOK_URL + name, key, true));
		}
		// parse returns a list and only its first book is used; its download-mode flag decides the
		// view mode further down.
		Book book = new BookXMLParser().parse(mStorage.getCachePath("ibook.xml"), key, true).get(0);
		HistoryBookModel model = HistoryBookModel.getInstance(shelf);
		HistoryBook row = new HistoryBook();
		row.setId("book1");
		row.setCsid(1);
		row.setPassword("pw1111");
		row.setBookUrl(BOOK_URL);
		row.setAuthorString("");
		model.setHistoryBookData(row, book, book.getIsHavingDownloadMode(), true);
		row.setIsInBookShelf(true);
		model.insertOrUpdateHistoryBook(row);

		// The row is read back from the model instead of reusing the local one, so the viewer gets
		// exactly what the store holds.
		HistoryBook histBook = model.getHistoryBookByBookId("book1", 1);
		Viewer viewer = new Viewer(shelf);
		// Turn style 1 is why the started intent must name RichViewerActivity, as the assertion
		// below checks.
		viewer.setTurnStyle(1);
		viewer.setBookUrl(histBook.getBookUrl());
		viewer.setUserID(histBook.getUserID());
		viewer.setUserGroupID(histBook.getUserGroupID());
		viewer.setBookId(histBook.getId());
		viewer.setBookCsid(histBook.getCsid());
		viewer.setAuthorString(histBook.getAuthorString());
		viewer.setIsDrm(histBook.isDrm());
		viewer.setDownloadCompleted(histBook.getIsDownloadCompleted());
		viewer.setBookPath(mStorage.getCacheDir());
		// Books with a download mode open in view mode 3 and all others in 5, as the shelf does.
		viewer.setViewMode(histBook.isHavingDownloadMode() ? 3 : 5);
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(histBook.isSpread());
		viewer.start();
		// getNextStartedActivity consumes the recorded intent, so a second open would read that
		// one's intent instead.
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(RichViewerActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume; idling afterwards flushes
		// what those steps posted.
		mViewer = Robolectric.buildActivity(RichViewerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int pageNo() {
		// parseInt throws if the label ever holds anything but a number.
		return Integer.parseInt(((TextView) mViewer.findViewById(R.id.CurrentPageNo)).getText().toString());
	}

	private void touch(int action, float x) {
		// y is fixed at 300 for the whole gesture, so only x carries the drag.
		MotionEvent e = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, 300, 0);
		mViewer.dispatchTouchEvent(e);
		e.recycle();
		// Advancing 20 ms of looper time spaces the events and lets the page view react to each
		// one before the next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A finger goes down at fromX and moves to toX in ten steps. */
	private void press(float fromX, float toX) {
		mDownTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, fromX);
		for (int i = 1; i <= 10; i++) {
			// With w = 800, press(700, 450) sends moves at 675, 650, … and the tenth lands exactly
			// on 450, 25 px per step.
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10);
		}
	}

	/** The finger is lifted at x and the curl is let finish. */
	private void lift(float x) {
		touch(MotionEvent.ACTION_UP, x);
		// A full second of looper time is enough for the curl animation to settle before the page
		// number is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private static boolean isRed(int c) {
		// Loose bounds so shading and anti-aliasing still count as red, while the pale back and
		// the green page 2 do not.
		return Color.red(c) > 150 && Color.green(c) < 100;
	}

	@Test
	public void dragCurlsThePageForwardAndBack() throws Exception {
		openBook();
		assertEquals(1, pageNo());
		// Once the background download has stored page 2 (green), the leaf of page 1 (red)
		// lifts off it.
		TestSupport.waitFor(() -> new File(mStorage.getCachePagePath(2)).length() > 0);
		PageTurner turner = (PageTurner) mViewer.findViewById(R.id.PageTurner);
		int w = turner.getWidth();
		// With w = 800 the finger goes from 700 to 450, 250 px to the left, which is a forward
		// drag.
		press(w * 7 / 8f, w * 9 / 16f);
		assertEquals(View.VISIBLE, turner.getVisibility());
		Bitmap shot = Bitmap.createBitmap(w, turner.getHeight(), Bitmap.Config.ARGB_8888);
		turner.draw(new Canvas(shot));
		// The leaf's edge is at 3/8 of the width and its fold at 11/16 (twice the finger's way).
		int y = turner.getHeight() / 2 + w / 3;
		assertTrue("flat part of page 1", isRed(shot.getPixel(w / 5, y)));
		int back = shot.getPixel(w / 2, y);
		// The back of the leaf is page 1 lightened: still strongly red, but green raised into the
		// middle range.
		assertTrue("back of the leaf: page 1 paled", Color.red(back) > 200 && Color.green(back) > 120 && Color.green(back) < 200);
		int under = shot.getPixel(w * 17 / 20, y);
		assertTrue("page 2 under the leaf", Color.green(under) > 120 && Color.red(under) < 100);
		// Lifting where the drag ended completes the forward turn; the turner is hidden again once
		// the curl is done.
		lift(w * 9 / 16f);
		assertEquals(2, pageNo());
		assertEquals(View.INVISIBLE, turner.getVisibility());

		// A backward drag shorter than RichPageView's 40 px direction step lays page 1 over page 2,
		// and the turn is dropped when the finger is lifted.
		press(w / 4f, w / 4f + 36);
		// The page label already shows 1 while the short backward drag is held.
		assertEquals(1, pageNo());
		lift(w / 4f + 36);
		// Lifting a drag that short drops the turn, so the page goes back to 2.
		assertEquals(2, pageNo());

		// A drag across three quarters of the width in the backward direction does complete the
		// turn back to page 1.
		press(w / 8f, w * 7 / 8f);
		lift(w * 7 / 8f);
		assertEquals(1, pageNo());
	}
}
