/*
 * Drives the slide viewer's secondary screens and page link areas the way Android sequences them.
 * openBook fetches book1's XML and opens it through Viewer.start(), keeping the ActivityController
 * so tests can pause, stop, restart and resume the viewer by hand. nextScreen reads the intent the
 * viewer started for a result, sends the viewer to the back and builds that screen; returnToViewer
 * restarts the viewer, hands back the finished screen's result and resumes it, so the viewer sees
 * its result before onResume. mStarted carries the intent from one call to the other, so each
 * returnToViewer must follow its own nextScreen. Several players and pause flags are static, so
 * setUp resets them before each test.
 */
package com.dalvivo.actibook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvivo.actibook.activity.BookmarkListActivity;
import com.dalvivo.actibook.activity.BrowserActivity;
import com.dalvivo.actibook.activity.IndexListActivity;
import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.activity.TextSearchActivity;
import com.dalvivo.actibook.activity.ThumbnailListActivity;
import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.activity.layout.PageEmbedVideoViewsLayout;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.service.asynctask.PDFDownloadTask;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The viewer's screens (issue 7, jobs V4-V7), opened from the viewer's own menu and their results
 * handed back to it: bookmarks, index and thumbnails, links, text search; the music volume (V10).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {

	/**
	 * File names are appended straight to this base, so it must end in a slash.
	 */
	private static final String BOOK_URL = "http://www.ebook-portal.example/books/book1/";

	/**
	 * Kept so tests can move the viewer through its lifecycle by hand, which Robolectric does not
	 * do on its own.
	 */
	private ActivityController<SlideViewerActivity> mController;
	/**
	 * Replaced whenever the book is reopened, so helpers always act on the live viewer.
	 */
	private SlideViewerActivity mViewer;
	/**
	 * Set by openBook; the tests read downloaded files through it.
	 */
	private Storage mStorage;
	/** What the viewer started last, to hand the result back to. */
	private IntentForResult mStarted;

	@Before
	public void setUp() throws Exception {
		// Models are reset first so the bookmarks and history of earlier tests are gone before the
		// book opens.
		TestSupport.resetModels();
		// The book's BGM and page music play through the MediaPlayer shadow, which needs to know a length.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A call in a wrong state is an error, as on a device, not a crash (a reopened book resumes its BGM).
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Each test is a fresh process: no player is left paused by the test before.
		BaseViewerActivity.mPaused = false;
		BaseViewerActivity.mPageMusicPaused = false;
		LinkListActivity.mPaused = false;
		// A fresh player for the link screen's static field, so a sound played by an earlier test
		// is not still playing.
		LinkListActivity.mMP = new MediaPlayer();
		// Cleared so the viewer does not behave as if a video were still playing from an earlier
		// test.
		BaseViewerActivity.mIsVideoPlay = false;
		TestSupport.startServer();
		// Opened as already downloaded and with no page asked for, so the viewer starts on page 1
		// without the whole-book download.
		mController = openBook(true, -1);
		mViewer = mController.get();
	}

	/**
	 * Fetches the book's XML files into its cache folder as registration does, then opens it as the shelf does
	 * (pageNo -1: no page asked for).
	 */
	private ActivityController<SlideViewerActivity> openBook(boolean downloaded, int pageNo) throws Exception {
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		// The storage is also kept in mStorage for the tests that check downloaded files.
		Storage storage = mStorage = StorageUtil.getStorageInstance(shelf, "book1", 1);
		for (String name : new String[] { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml", "pages.xml",
				"filelist.xml" }) {
			// The save result is not checked here, unlike in the other viewer tests.
			FileCache.saveXMLFile(storage.getCachePath(name), BOOK_URL + name, Util.getDeviceId(shelf), false);
		}
		Viewer viewer = new Viewer(shelf);
		viewer.setTurnStyle(2);
		viewer.setBookUrl(BOOK_URL);
		viewer.setBookId("book1");
		viewer.setBookCsid(1);
		viewer.setAuthorString("");
		viewer.setIsDrm(false);
		viewer.setDownloadCompleted(downloaded);
		viewer.setBookPath(storage.getCacheDir());
		// View mode 3 is used whether or not the book counts as downloaded.
		viewer.setViewMode(3);
		viewer.setIsSpread(false);
		// -1 asks for no page, so the viewer chooses its own start page.
		viewer.setPageNo(pageNo);
		viewer.start();
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		// The controller is returned instead of the activity so callers can drive the lifecycle.
		return Robolectric.buildActivity(SlideViewerActivity.class, intent).setup();
	}

	/**
	 * Closes the viewer and opens the book again at the page as on its first reading: the viewer then downloads
	 * the whole book, the link files too (CollectiveFileDownloader). Waits until that is done.
	 */
	private void reopenUndownloadedBook(int pageNo) throws Exception {
		// The old viewer is fully destroyed before the new one is built, so the two never run at
		// the same time.
		mController.pause().stop().destroy();
		mController = openBook(false, pageNo);
		mViewer = mController.get();
		// Polls the viewer's own flag, since the download runs in the background.
		TestSupport.waitFor(() -> mViewer.mIsAllDownloadCompleted);
	}

	/**
	 * Taps the page's link area at the index (the page's links of pagelink.xml in order, embedded videos left
	 * out). The link screen it starts runs its one link in onCreate and finishes there, so, as on Android, it is
	 * only created (and its messages, such as a player's "prepared", run), and the viewer, only paused, gets its
	 * result and resumes.
	 */
	private LinkListActivity tapPageLink(int index) {
		// The link areas are the children of PageLinks, in the order the doc comment above
		// describes.
		tap(((ViewGroup) mViewer.findViewById(AppInfo.getIdIdentifier("PageLinks"))).getChildAt(index));
		IntentForResult started = shadowOf(mViewer).getNextStartedActivityForResult();
		assertEquals(LinkListActivity.class.getName(), started.intent.getComponent().getClassName());
		// Paused before the link screen is built, matching the order Android uses when a new
		// screen comes up.
		mController.pause();
		LinkListActivity link = Robolectric.buildActivity(LinkListActivity.class, started.intent).create().get();
		assertTrue(link.isFinishing());
		// Runs what the link screen posted during create, such as the player's prepared message,
		// before the result goes back.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(mViewer).receiveResult(started.intent, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
		// Resumed only after the result arrives, so the viewer handles the result before onResume.
		mController.resume();
		return link;
	}

	private static byte[] stubFile(String path) throws Exception {
		// Paths are relative to the working directory; the stub server's files for book1's system
		// folder are read from there.
		return Files.readAllBytes(Paths.get("stubs/books/book1/system", path));
	}

	/** Shows the menu bar with the menu key. */
	private void showMenuBar() {
		// Checked first so a bar that is already showing is left alone.
		if (mViewer.findViewById(AppInfo.getIdIdentifier("MenuBar")).getVisibility() != View.VISIBLE) {
			mViewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			mViewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
	}

	/** Shows the menu bar, then presses one of its buttons. */
	private void pressMenuButton(String name) {
		showMenuBar();
		// Button names are resource ids looked up by name through AppInfo.
		mViewer.findViewById(AppInfo.getIdIdentifier(name)).performClick();
	}

	/** The screen the viewer started for a result, built with the viewer's Intent; the viewer goes to the back. */
	private <T extends Activity> T nextScreen(Class<T> type) {
		// Kept in mStarted so returnToViewer can hand the result back against the same intent.
		mStarted = shadowOf(mViewer).getNextStartedActivityForResult();
		assertEquals(type.getName(), mStarted.intent.getComponent().getClassName());
		// The viewer is paused and stopped before the screen is built, as Android does when a new
		// screen covers it.
		mController.pause().stop();
		return Robolectric.buildActivity(type, mStarted.intent).setup().get();
	}

	/** The screen has finished: the viewer comes back and gets the screen's own result, as Android orders it. */
	private void returnToViewer(Activity screen) {
		assertTrue(screen.isFinishing());
		// restart, result, then resume: the viewer gets the screen's result before it resumes.
		mController.restart();
		shadowOf(mViewer).receiveResult(mStarted.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		mController.resume();
	}

	private View row(AbsListView list, int position) {
		// Populates the list first so the adapter is ready to hand out a row view.
		shadowOf(list).populateItems();
		// With no convert view, the adapter builds a new row for the position and does not reuse
		// one shown in the list.
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// The tap is at (10, 10) in the view's own coordinates, near its top-left corner.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Moves one finger along the view's middle from x1 to x2. */
	private void drag(View view, float x1, float x2) {
		long now = SystemClock.uptimeMillis();
		// Half the view's height, so the drag runs along its middle.
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x2, y, 0));
	}

	/** Presses "yes" on the confirmation shown last; the dialog runs its listener through the looper. */
	private void answerYes() {
		// Clicks the positive button of the most recent alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click only posts the dialog's work, so idling the looper runs the listener before
		// the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int currentPage() {
		return mViewer.mState.getCurrentPageNo();
	}

	private BookmarkListActivity openBookmarks() {
		pressMenuButton("PersonalButton");
		// The personal button shows a list dialog, and its first item is the bookmark list.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(0);
		return nextScreen(BookmarkListActivity.class);
	}

	@Test
	public void bookmarkIsAddedListedJumpedToAndDeleted() throws Exception {
		BookmarkListActivity list = openBookmarks();
		// Adds a bookmark for the current page, page 1, before going back to the viewer.
		list.findViewById(AppInfo.getIdIdentifier("TransitionToAddBookmarkButton")).performClick();
		list.onBackPressed();
		returnToViewer(list);

		// A leftward turn goes forward here, to page 2, so the jump back to the bookmark can be
		// seen.
		mViewer.turnPageCourseLeft();
		assertEquals(2, currentPage());
		list = openBookmarks();
		AbsListView listView = (AbsListView) list.findViewById(AppInfo.getIdIdentifier("ListView"));
		assertEquals(1, listView.getAdapter().getCount());
		View bookmark = row(listView, 0);
		// The bookmark row is named after page 1's chapter.
		assertEquals("Chapter 1",
				((TextView) bookmark.findViewById(AppInfo.getIdIdentifier("bookmark_page_name_txt"))).getText().toString());
		// Clicking the row finishes the list with a result that makes the viewer jump to the
		// bookmarked page.
		bookmark.performClick();
		returnToViewer(list);
		assertEquals(1, currentPage());

		list = openBookmarks();
		listView = (AbsListView) list.findViewById(AppInfo.getIdIdentifier("ListView"));
		row(listView, 0).findViewById(AppInfo.getIdIdentifier("bookmark_delete_button")).performClick();
		// Deleting the row removes the bookmark from the model as well as from the list.
		assertEquals(0, BookmarkModel.getInstance(list).getBookmarks("book1", 1).size());
		assertEquals(0, ((AbsListView) list.findViewById(AppInfo.getIdIdentifier("ListView"))).getAdapter().getCount());
	}

	@Test
	public void thumbnailAndIndexEntryOpenTheirPage() throws Exception {
		pressMenuButton("BookInfoButton");
		ThumbnailListActivity thumbnails = nextScreen(ThumbnailListActivity.class);
		AbsListView grid = (AbsListView) thumbnails.findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"));
		// book1 has four pages, so the grid has four thumbnails.
		assertEquals(4, grid.getAdapter().getCount());
		// Position 1 is the second thumbnail, so the viewer should move to page 2.
		grid.performItemClick(row(grid, 1), 1, 1);
		returnToViewer(thumbnails);
		assertEquals(2, currentPage());

		pressMenuButton("BookInfoButton");
		thumbnails = nextScreen(ThumbnailListActivity.class);
		// The index button finishes the thumbnail screen; once it is back, the viewer starts the
		// index list itself.
		thumbnails.findViewById(AppInfo.getIdIdentifier("IndexButton")).performClick();
		returnToViewer(thumbnails);
		IndexListActivity index = nextScreen(IndexListActivity.class);
		AbsListView entries = (AbsListView) index.findViewById(AppInfo.getIdIdentifier("ListView"));
		// Row 2 of the index is "Chapter 2", which leads to page 3.
		assertEquals("Chapter 2", ((TextView) row(entries, 2)).getText().toString());
		entries.performItemClick(row(entries, 2), 2, 2);
		returnToViewer(index);
		assertEquals(3, currentPage());
	}

	private TextSearchActivity search(String word) throws Exception {
		pressMenuButton("SearchButton");
		final TextSearchActivity search = nextScreen(TextSearchActivity.class);
		((EditText) search.findViewById(AppInfo.getIdIdentifier("SearchWord"))).setText(word);
		// The search runs in the background; polling waits until its progress bar is gone.
		search.findViewById(AppInfo.getIdIdentifier("search")).performClick();
		TestSupport.waitFor(() -> search.findViewById(AppInfo.getIdIdentifier("text_search_progressbar"))
				.getVisibility() == View.GONE);
		return search;
	}

	@Test
	public void searchHitIsListedOpenedAndHighlighted() throws Exception {
		TextSearchActivity search = search("sample");
		AbsListView hits = (AbsListView) search.findViewById(AppInfo.getIdIdentifier("ListView"));
		// The word occurs on each of book1's four pages.
		assertEquals(4, hits.getAdapter().getCount());
		// Hit 2 is on page 3.
		hits.performItemClick(row(hits, 2), 2, 2);
		returnToViewer(search);

		assertEquals(3, currentPage());
		ViewGroup highlights = (ViewGroup) mViewer.findViewById(AppInfo.getIdIdentifier("TextHightLights"));
		// Only the chosen hit on that page is highlighted.
		assertEquals(1, highlights.getChildCount());
		// The chosen hit has the book's pagesearch_color_selected (255000000).
		assertEquals(Color.argb(75, 255, 0, 0), ((ColorDrawable) highlights.getChildAt(0).getBackground()).getColor());
	}

	@Test
	public void searchForAMissingWordListsNothing() throws Exception {
		TextSearchActivity search = search("durian");
		// The info text shows the not-found message from the app's strings.
		assertEquals(0, ((AbsListView) search.findViewById(AppInfo.getIdIdentifier("ListView"))).getAdapter().getCount());
		assertEquals(AppInfo.getString("viewer_textview_search_not_found_message"),
				((TextView) search.findViewById(AppInfo.getIdIdentifier("text_search_info"))).getText().toString());
	}

	@Test
	public void webLinkOpensTheBrowserAndPageLinkAreaGoesToItsPage() throws Exception {
		pressMenuButton("LinkButton");
		LinkListActivity links = nextScreen(LinkListActivity.class);
		AbsListView list = links.getListView();
		// The link screen lists three links for page 1.
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is a web link and opens the app's own browser screen.
		row(list, 1).performClick();
		Intent browser = shadowOf(links).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		// The page loaded in the WebView is the link's address with the book and page query added.
		assertEquals("http://www.ixrenex.example/shop/index.html?from=book&page=1",
				shadowOf((WebView) page.findViewById(AppInfo.getIdIdentifier("webview"))).getLastLoadedUrl());
		links.onBackPressed();
		returnToViewer(links);

		// The first area of page 1 goes to page 3.
		tap(((ViewGroup) mViewer.findViewById(AppInfo.getIdIdentifier("PageLinks"))).getChildAt(0));
		// The link area leads through the link screen, which finishes at once and hands back the
		// page to go to.
		LinkListActivity link = nextScreen(LinkListActivity.class);
		returnToViewer(link);
		assertEquals(3, currentPage());
	}

	@Test
	public void browserAreaAndMailLinkAskFirstThenOpenTheOtherApp() throws Exception {
		// The third area of page 1 opens the store in the external browser after a confirmation.
		tap(((ViewGroup) mViewer.findViewById(AppInfo.getIdIdentifier("PageLinks"))).getChildAt(2));
		// The viewer asks first; the link screen is started only after "yes".
		answerYes();
		LinkListActivity link = nextScreen(LinkListActivity.class);
		Intent browser = shadowOf(link).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The external browser gets the plain store address, without the query the in-app browser
		// adds.
		assertEquals("http://www.ixrenex.example/shop/index.html", browser.getDataString());
		returnToViewer(link);

		// Page 2 carries the mail and phone links.
		mViewer.turnPageCourseLeft();
		pressMenuButton("LinkButton");
		LinkListActivity links = nextScreen(LinkListActivity.class);
		row(links.getListView(), 1).performClick();
		// Mail also asks before handing over to the other app.
		answerYes();
		Intent mail = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@ixrenex.example", mail.getDataString());
	}

	@Test
	public void soundAreaPlaysTheDownloadedFileAloneAndStopsThePageVideo() throws Exception {
		// Reopened as not yet downloaded, the viewer fetches the link files too, so sound.mp3 is
		// on storage.
		reopenUndownloadedBook(2);
		assertArrayEquals(stubFile("sound.mp3"),
				Files.readAllBytes(new File(FileCache.replaceSystemFileName(mStorage.getCacheSystemPath("sound.mp3"))).toPath()));
		PageEmbedVideoViewsLayout video = (PageEmbedVideoViewsLayout) mViewer.mMovieAreasView.getChildAt(0);
		// Page 2's embedded video must be playing first so the test can see the sound area stop
		// it.
		TestSupport.waitFor(() -> video.getVideoView().isPlaying());

		// The first area of page 2 plays the sound; the link screen hands 1011 back, and the viewer stops the video.
		LinkListActivity link = tapPageLink(0);
		assertEquals(1011, shadowOf(link).getResultCode());
		assertTrue(LinkListActivity.mMP.isPlaying());
		assertFalse(video.getVideoView().isPlaying());
		// The book's music is not playing either while the sound plays alone.
		assertFalse(BaseViewerActivity.mMPBGM.isPlaying());
	}

	@Test
	public void phoneLinkDials() throws Exception {
		// Moves to page 2, whose link list includes the phone link.
		mViewer.turnPageCourseLeft();
		pressMenuButton("LinkButton");
		LinkListActivity links = nextScreen(LinkListActivity.class);
		// Unlike mail, the phone link asks nothing first.
		row(links.getListView(), 2).performClick();
		Intent dial = shadowOf(links).getNextStartedActivity();
		// ACTION_DIAL only opens the dialler with the number filled in.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123456789", dial.getDataString());
	}

	@Test
	public void fileAreaOpensTheDownloadedPdf() throws Exception {
		// The undownloaded reopen at page 3 fetches the PDF along with the rest of the book.
		reopenUndownloadedBook(3);
		String pdf = mStorage.getCacheMoviePath("book1", 1, "leaflet.pdf");
		// The PDF is stored in the movie folder under the book id and csid 1, byte for byte as the
		// server sent it.
		assertArrayEquals(stubFile("leaflet.pdf"), Files.readAllBytes(new File(pdf).toPath()));

		// The second area of page 3 is the PDF.
		LinkListActivity link = tapPageLink(1);
		Intent view = shadowOf(link).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The viewing app gets a file URL to the cached copy, not the server's address.
		assertEquals("file://" + pdf, view.getDataString());

		// A PDF the server does not have (404) is not reported as downloaded.
		assertFalse(new PDFDownloadTask(link, BOOK_URL + "system/missing.pdf", new File(pdf).getParent() + "/",
				"missing.pdf", null, false).downloadPDF());
	}

	@Test
	public void html5AreaOpensTheDownloadedFolderInTheBrowser() throws Exception {
		// Page 4 carries the HTML5 area; reopening undownloaded fetches its folder.
		reopenUndownloadedBook(4);
		// With the book downloaded the viewer first plays page 4's movie; the user goes back to the page.
		VideoPlayerActivity movie = nextScreen(VideoPlayerActivity.class);
		// The back key ends the movie screen with a result for the viewer.
		movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnToViewer(movie);
		// The quiz folder is stored by name under the book id and csid 1; both of its files must
		// match the server's copies.
		String folder = mStorage.getCacheLocalHtml5Path("book1", 1, "quiz");
		assertArrayEquals(stubFile("quiz/index.html"), Files.readAllBytes(new File(folder, "index.html").toPath()));
		assertArrayEquals(stubFile("quiz/style.css"), Files.readAllBytes(new File(folder, "style.css").toPath()));

		LinkListActivity link = tapPageLink(0);
		// The link screen opens the folder in the app's browser screen and waits for its result.
		IntentForResult browser = shadowOf(link).getNextStartedActivityForResult();
		assertEquals(BrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
		BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser.intent).setup().get();
		// The browser loads the folder's index.html from storage.
		assertEquals("file://" + folder + "/index.html",
				shadowOf((WebView) page.findViewById(AppInfo.getIdIdentifier("webview"))).getLastLoadedUrl());
	}

	@Test
	public void volumeBarSetsTheMusicVolume() throws Exception {
		AudioManager audio = (AudioManager) mViewer.getSystemService(Context.AUDIO_SERVICE);
		showMenuBar();
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar bar = (SeekBar) mViewer.findViewById(AppInfo.getIdIdentifier("musicVolSeekBar"));
		// The bar starts at the current music volume.
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
		// Dragging from the middle to the right end moves the bar to its maximum.
		drag(bar, bar.getWidth() / 2f, bar.getWidth());
		// The music stream follows the bar and ends at its maximum volume.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
