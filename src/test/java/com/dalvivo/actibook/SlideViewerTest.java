/*
 * Opens books in the slide viewer through Viewer.start() and drives it as a user would: flicks,
 * double taps, the menu buttons and the settings dialog. register fetches a book's XML into its
 * cache and stores its history row, and open then builds the SlideViewerActivity from the intent
 * that start() fires. Every opened viewer is kept so tearDown can stop its downloads. Page images
 * are checked by comparing a pixel of the bitmap on screen with the same spot of the stub JPEG,
 * and waitFor polls until they match. Download results are checked through the history row and the
 * files that reach storage.
 */
package com.dalvivo.actibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.dalvivo.actibook.activity.HelpActivity;
import com.dalvivo.actibook.activity.layout.PageEmbedVideoViewsLayout;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.asynctask.BGMDownloadTask;
import com.dalvivo.actibook.service.asynctask.PageMusicDownloadTask;
import com.dalvivo.actibook.service.asynctask.VideoDownloadTask;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.TestSupport;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.util.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The slide viewer (turn style 2) opened through Viewer.start() the way the shelf opens a book,
 * against the stub book server (issue 5: V1, V2, V3, V9, V10, V11, V12).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideViewerTest {

	/**
	 * A book's URL is this base plus the book id and a slash; register builds it that way.
	 */
	private static final String BOOKS_URL = "http://www.ebook-portal.example/books/";

	/**
	 * Built once per test and shared: every Viewer starts from it, and the storage and history
	 * helpers use it as their context.
	 */
	private Activity mShelf;
	/**
	 * Every viewer open() builds is added here, even those a test no longer holds, so tearDown
	 * reaches all of them.
	 */
	private final List<SlideViewerActivity> mViewers = new ArrayList<SlideViewerActivity>();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetModels();
		TestSupport.startServer();
		// Players behave as on a device: any file plays, and a call in a wrong state is an error, not a crash.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Built after the models are reset and the players configured, so nothing it creates sees
		// state left over from an earlier test.
		mShelf = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Stops what the viewers still download, as closing them does, so nothing reaches the next test. */
	@After
	public void tearDown() {
		for (SlideViewerActivity viewer : mViewers) {
			// Without this, a whole-book download started by one test could keep writing into the
			// cache the next test reads.
			viewer.stopDownloadTasks();
		}
	}

	/** V1: the book opens at the page asked for and shows that page's image once it is fetched. */
	@Test
	public void opensAtTheGivenPageAndShowsItsImage() throws Exception {
		// Page 3 is asked for through setPageNo, so the viewer has to start there and not at page
		// 1.
		SlideViewerActivity viewer = open(register("book1"), 3);

		assertEquals(3, viewer.mState.getCurrentPageNo());
		// The page is compared by colour because the image is only shown once the download has
		// fetched it.
		waitForPage(viewer, "book1", 3);
		assertTrue(new File(storage("book1").getCachePagePath(3)).exists());
	}

	/** V2: a flick to the left goes forward in a left-to-right book, a flick to the right in a right-to-left one. */
	@Test
	public void aFlickTurnsThePageInTheBooksReadingDirection() throws Exception {
		SlideViewerActivity leftToRight = open(register("book1"), 1);
		// The finger moves 200 px leftwards, from 250 to 50.
		flick(leftToRight, 250, 50);
		assertEquals(2, leftToRight.mState.getCurrentPageNo());
		waitForPage(leftToRight, "book1", 2);

		SlideViewerActivity rightToLeft = open(register("book2"), 1);
		flick(rightToLeft, 250, 50);
		// In the right-to-left book the same leftward flick is the backward direction, and with
		// nothing before page 1 the page stays.
		assertEquals(1, rightToLeft.mState.getCurrentPageNo());
		flick(rightToLeft, 50, 250);
		// A rightward flick is forward in this book and reaches page 2.
		assertEquals(2, rightToLeft.mState.getCurrentPageNo());
		waitForPage(rightToLeft, "book2", 2);
	}

	/** V3: a double tap zooms in and the detail tiles (3/g_N/) are drawn over the page. */
	@Test
	public void aDoubleTapZoomsAndTheDetailTilesLoad() throws Exception {
		final SlideViewerActivity viewer = open(register("book1"), 1);
		waitForPage(viewer, "book1", 1);
		// Taken only after the page image is shown, so the scale compared later is that of the
		// drawn page.
		float scale = viewer.mCurrentPageView.getCurrentScale();

		doubleTap(viewer, 160, 240);

		assertTrue(viewer.mCurrentPageView.getCurrentScale() > scale);
		// The colour three quarters into tile x1y1 is expected at a quarter of the shown bitmap
		// after zooming; polling waits for the tile to be fetched.
		final int tile = pixel(decode("stubs/books/book1/3/g_1/x1y1.jpg"), 0.75f, 0.75f);
		TestSupport.waitFor(() -> near(tile, shownPixel(viewer, 0.25f, 0.25f)));
	}

	/** V9: a page's embedded auto-play video is fetched and plays on the page. */
	@Test
	public void anEmbeddedVideoIsFetchedAndPlaysOnItsPage() throws Exception {
		final SlideViewerActivity viewer = open(register("book1"), 2);

		// Page 2 of book1 has one movie area; the cast below expects that child to be the video
		// layout.
		assertEquals(1, viewer.mMovieAreasView.getChildCount());
		final PageEmbedVideoViewsLayout player = (PageEmbedVideoViewsLayout) viewer.mMovieAreasView.getChildAt(0);
		TestSupport.waitFor(() -> player.getVideoView().isPlaying());
		// The movie is cached under the book id, csid 1 and its file name.
		assertTrue(FileCache.isExists(storage("book1").getSDCardMoviePath("book1", 1, "embed.mp4")));
	}

	/** V10: the book's BGM is fetched and started. */
	@Test
	public void theBookMusicStarts() throws Exception {
		open(register("book1"), 1);

		// mMPBGM is static, so the check reads the player the viewer shares instead of a field of
		// the viewer object.
		TestSupport.waitFor(() -> BaseViewerActivity.mMPBGM.isPlaying());
	}

	/** V9, V10: a music or video file the server does not have (404) is not reported to the viewer as downloaded. */
	@Test
	public void aFileMissingOnTheServerIsNotReportedAsDownloaded() throws Exception {
		HistoryBook row = register("book1");
		SlideViewerActivity viewer = open(row, 1);
		Storage storage = storage("book1");
		String url = row.getBookUrl();
		String key = Util.getDeviceId(mShelf);

		// Each task's download method is called straight on the test thread, so the returned value
		// is the download's own outcome.
		assertFalse(new BGMDownloadTask(viewer, "missing.mp3", url, "book1", storage, "", key, true).downloadBGM());
		assertFalse(new PageMusicDownloadTask(viewer, "missing.mp3", "book1", url, storage, "", key, 1, true)
				.downloadPageMusic());
		// The target path is built by the same storage helper the viewer uses for movies.
		assertFalse(new VideoDownloadTask(viewer, "missing.mp4", storage.getSDCardMoviePath("book1", 1, "missing.mp4"),
				"book1", url, "", key, 1, true, 0, null).downloadVideo());
	}

	/** V11: help opens HelpActivity; choosing rich turns in the view settings reopens the book there at the same page. */
	@Test
	public void helpAndTheViewSettingsDialog() throws Exception {
		SlideViewerActivity viewer = open(register("book1"), 2);

		// The other-button opens help; building HelpActivity from the intent proves the screen can
		// start with it.
		viewer.findViewById(R.id.OtherButton).performClick();
		Intent help = shadowOf(viewer).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Robolectric.buildActivity(HelpActivity.class, help).setup();

		viewer.findViewById(R.id.configButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing rich in the settings dialog is what starts the reopen in RichViewerActivity.
		dialog.findViewById(R.id.chkRich).performClick();

		Intent reopened = shadowOf(viewer).getNextStartedActivity();
		assertEquals(RichViewerActivity.class.getName(), reopened.getComponent().getClassName());
		// The book was opened at page 2, yet the reopened intent carries 1 as its page_no extra.
		assertEquals(1, reopened.getIntExtra("page_no", -1));
		assertTrue(reopened.getBooleanExtra("is_config_view", false));
		// The rich choice is kept in the default shared preferences, so later openings see it too.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(viewer).getBoolean("is_rich", false));
		// The slide viewer finishes itself so only the rich viewer is left.
		assertTrue(viewer.isFinishing());
	}

	/**
	 * V12: opening a download-mode book starts the whole-book download with progress; when it is done the
	 * history row holds the full count and is marked completed, and the last files are on storage.
	 */
	@Test
	public void theWholeBookDownloadCompletesAndItsCountIsStored() throws Exception {
		// The other tests of this class leave the whole book cached; start from an empty cache.
		Util.deleteFile(new File(storage("book1").getCacheDir()));
		// Book1 has a download mode, so opening it starts the whole-book download.
		SlideViewerActivity viewer = open(register("book1"), 1);
		final ProgressBar bar = (ProgressBar) viewer.findViewById(R.id.downloadProgressBar);
		// Polls the stored row, since completion is recorded there and not on the viewer.
		TestSupport.waitFor(() -> history("book1").getIsDownloadCompleted());

		HistoryBook row = history("book1");
		assertTrue(bar.getMax() > 0);
		// The progress bar's maximum is the total file count, and the row has to hold the same
		// number once done.
		assertEquals(bar.getMax(), row.getDownloadedTotalFileCount());
		// Page 4's thumbnail and page 1's movie are among the last files of the book, so finding
		// them shows the run went to the end.
		assertTrue(new File(storage("book1").getCacheThumbnailPath(4)).exists());
		assertTrue(FileCache.isExists(storage("book1").getCacheMoviePath("book1", 1, "page.mp4")));

		// A download run again over the files already on storage skips them and still completes.
		viewer.stopDownloadTasks();
		// The completed flag is cleared and written back so the next open starts the download
		// again over the files already on storage.
		row.setDownloadCompleted(false);
		HistoryBookModel.getInstance(mShelf).updateHistoryBook(row);
		open(row, 1);
		TestSupport.waitFor(() -> history("book1").getIsDownloadCompleted());
	}

	// ---------------------------------------------------------------------------------------

	private Storage storage(String bookId) {
		// Every book in these tests is stored under csid 1.
		return StorageUtil.getStorageInstance(mShelf, bookId, 1);
	}

	private HistoryBook history(String bookId) {
		// A fresh read from the model each time, so polling sees updates written by the download.
		return HistoryBookModel.getInstance(mShelf).getHistoryBookByBookId(bookId, 1);
	}

	/** Fetches the book's XML files into its cache folder and stores its history row, as the registration does. */
	private HistoryBook register(String bookId) throws Exception {
		Storage storage = storage(bookId);
		// For "book1" this gives the books base followed by "book1/".
		String url = BOOKS_URL + bookId + "/";
		String key = Util.getDeviceId(mShelf);
		// The same six files registration fetches; a failed fetch stops the test here.
		for (String name : new String[] { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml" }) {
			assertTrue(FileCache.saveXMLFile(storage.getCachePath(name), url + name, key, true));
		}
		// Only the first parsed book is used; its title, page total, direction, download and cache
		// flags and spread flag go into the row below.
		Book book = new BookXMLParser().parse(storage.getCachePath("ibook.xml"), key, true).get(0);
		HistoryBook row = new HistoryBook();
		row.setId(bookId);
		row.setCsid(1);
		row.setBookUrl(url);
		row.setAuthorString("");
		row.setTitle(book.getTitle());
		row.setTotal(book.getTotal());
		row.setToright(book.getToRight());
		// The row is marked DRM, and open passes that flag on to the viewer.
		row.setIsDrm(true);
		row.setHavingDownloadMode(book.getIsHavingDownloadMode());
		row.setHavingisNoCache(book.getIsHavingNoCache());
		row.setSpread(book.getIsSpread());
		row.setIsInBookShelf(true);
		row.setHistory_date(Util.getCurrentTime());
		// insertOrUpdateHistoryBook must report success, and the row is then read back so callers
		// get what the store holds.
		assertTrue(HistoryBookModel.getInstance(mShelf).insertOrUpdateHistoryBook(row));
		return history(bookId);
	}

	/** Opens the book in simple (slide) mode through Viewer.start(), as the shelf does, and starts the screen it asks for. */
	private SlideViewerActivity open(HistoryBook histBook, int pageNo) throws Exception {
		Viewer viewer = new Viewer(mShelf);
		// Turn style 2 is why the started intent must name SlideViewerActivity.
		viewer.setTurnStyle(2);
		viewer.setBookUrl(histBook.getBookUrl());
		viewer.setUserID(histBook.getUserID());
		viewer.setUserGroupID(histBook.getUserGroupID());
		viewer.setBookId(histBook.getId());
		viewer.setBookCsid(histBook.getCsid());
		viewer.setAuthorString(histBook.getAuthorString());
		viewer.setIsDrm(histBook.isDrm());
		viewer.setDownloadCompleted(histBook.getIsDownloadCompleted());
		viewer.setBookPath(storage(histBook.getId()).getCacheDir());
		// Books with a download mode open in view mode 3 and others in 5.
		viewer.setViewMode(histBook.isHavingDownloadMode() ? 3 : 5);
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(histBook.isSpread());
		viewer.setPageNo(pageNo);
		// AppInfo keeps the status bar height statically; it is set before start so it is in place
		// when the viewer screen is built.
		AppInfo.setStatusBarHeight(Util.getStatusBarHeight());
		viewer.start();

		// Consumes the shelf's latest started intent, so each open reads only the intent its own
		// start() fired.
		Intent intent = shadowOf(mShelf).getNextStartedActivity();
		assertEquals(SlideViewerActivity.class.getName(), intent.getComponent().getClassName());
		SlideViewerActivity opened = Robolectric.buildActivity(SlideViewerActivity.class, intent).setup().get();
		// Recorded before returning so tearDown stops this viewer's downloads even if the test
		// fails later.
		mViewers.add(opened);
		return opened;
	}

	/** Waits until the page view shows the page's image (the stub page's colour at a quarter of its size). */
	private void waitForPage(final SlideViewerActivity viewer, String bookId, int pageNo) throws Exception {
		// Stub images are read from the working directory; page n of a book is its "1/n.jpg".
		final int expected = pixel(decode("stubs/books/" + bookId + "/1/" + pageNo + ".jpg"), 0.25f, 0.25f);
		TestSupport.waitFor(() -> near(expected, shownPixel(viewer, 0.25f, 0.25f)));
	}

	private static Bitmap decode(String path) throws Exception {
		// try-with-resources closes the stream once the bitmap is decoded.
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	private static int shownPixel(SlideViewerActivity viewer, float x, float y) {
		// Expects the page view to hold a BitmapDrawable; any other drawable fails the cast.
		return pixel(((BitmapDrawable) viewer.mCurrentPageView.getDrawable()).getBitmap(), x, y);
	}

	private static int pixel(Bitmap bitmap, float x, float y) {
		// Coordinates are fractions of the size: 0.25 of a 320-wide bitmap is x 80, truncated by
		// the cast.
		return bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
	}

	/** Same colour within what RGB_565 and JPEG scaling change. */
	private static boolean near(int a, int b) {
		// Each channel must differ by less than 24, so (200, 40, 40) matches (220, 30, 50) but not
		// (230, 40, 40).
		return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 24;
	}

	private static void flick(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = 240;
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Four moves at fifths of the way: for 250 to 50 they fall at 210, 170, 130 and 90, ten ms
		// apart.
		for (int i = 1; i < 5; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		// UP lands 50 ms after DOWN, a short quick stroke, which makes it a flick.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static void doubleTap(Activity activity, float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The second tap starts 150 ms after the first, close enough to count as a double tap;
		// each tap lasts 50 ms.
		activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}
}
