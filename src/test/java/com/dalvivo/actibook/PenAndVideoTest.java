/*
 * Robolectric tests that drive the real screens end to end against TestSupport's server. openBook
 * walks the add-by-link flow into a viewer and waits for the book to download, and each test then
 * acts on that viewer as a user would. ActivityController moves the activities through their
 * lifecycle by hand, in the order Android uses when one screen covers another, and receiveResult
 * passes results back. Native graphics mode lets the tests read real pixels from the saved pen
 * layer and the drawn page.
 */
package com.dalvivo.actibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvivo.actibook.activity.FullScreenVideoViewActivity;
import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.activity.layout.PageEmbedVideoViewsLayout;
import com.dalvivo.actibook.activity.paint.PaintActivity;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.PNGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.ixrenex.ixrenex.TestSupport;
import com.ixrenex.ixrenex.activity.BookRegisterActivity;
import com.ixrenex.ixrenex.activity.DirectLinkReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** The viewer's pen (V8) and videos (V9), reached from an open book as a user reaches them (issue 8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenAndVideoTest {

	/**
	 * Storage of the book that openBook opened; the pen test reads the saved pen image through it.
	 */
	private Storage mStorage;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetModels();
		// Starts the stub server the books are downloaded from.
		TestSupport.startServer();
		// Every sound and video file plays for one second in Robolectric's MediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A new process starts with the BGM not paused; Robolectric keeps the previous test's flag,
		// and its MediaPlayer would fail (not ignore, as a device does) a start before any file.
		BaseViewerActivity.mPaused = false;
	}

	/**
	 * Adds book1 from its link (DirectLinkReceiverActivity, BookRegisterActivity), says yes to
	 * reading it, opens the viewer that Viewer.start() asks for at the page, and waits for the
	 * whole-book download that the viewer starts.
	 */
	private ActivityController<? extends BaseViewerActivity> openBook(int pageNo) throws Exception {
		// Link for book1 with csid 1, opening at the given page.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ixrenexbook:///bid=book1&pwd=pw1111&csid=1&pageno=" + pageNo));
		DirectLinkReceiverActivity receiver = Robolectric.buildActivity(DirectLinkReceiverActivity.class, link).setup().get();
		// The receiver asks BookRegisterActivity for a result; clearing its started activities
		// makes the viewer the next started activity later on.
		ShadowActivity.IntentForResult toRegister = shadowOf(receiver).getNextStartedActivityForResult();
		shadowOf(receiver).clearNextStartedActivities();
		final BookRegisterActivity register = Robolectric.buildActivity(BookRegisterActivity.class, toRegister.intent).setup().get();
		// Registration finishes its activity when it is done, and its result is then handed back
		// to the receiver by hand.
		TestSupport.waitFor(() -> register.isFinishing());
		shadowOf(receiver).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work queued by the yes button, so the viewer start is
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent toViewer = shadowOf(receiver).getNextStartedActivity();
		// The viewer class is read from the intent instead of being named, so the test follows
		// whichever viewer was chosen.
		@SuppressWarnings("unchecked")
		Class<? extends BaseViewerActivity> viewerClass = (Class<? extends BaseViewerActivity>) Class
				.forName(toViewer.getComponent().getClassName());
		ActivityController<? extends BaseViewerActivity> controller = Robolectric.buildActivity(viewerClass, toViewer).setup();
		final BaseViewerActivity viewer = controller.get();
		// book_path from the viewer intent locates the book's files for the checks that follow.
		mStorage = new Storage(viewer, toViewer.getStringExtra("book_path"));
		TestSupport.waitFor(() -> viewer.mIsAllDownloadCompleted);
		return controller;
	}

	/** Moves one finger over the view from (x1, y) to (x2, y). */
	private static void drag(View view, float x1, float x2, float y) {
		// A down at x1, four moves 20 ms apart that reach x2 in quarters, then an up at 100 ms.
		// Example: x1 10 and x2 90 pass through 30, 50, 70 and 90.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
	}

	private static boolean isRed(int pixel) {
		// Thresholds rather than exact red, so blended pixels still count.
		return Color.red(pixel) > 180 && Color.green(pixel) < 90 && Color.blue(pixel) < 90;
	}

	/**
	 * V8: pen from the personal menu; two strokes, undo takes the second back; leaving saves the
	 * first to penimage/3.png and the viewer shows it over page 3 when it comes back (1005).
	 */
	@Test
	public void penStrokeIsSavedAndShownOverThePage() throws Exception {
		ActivityController<? extends BaseViewerActivity> viewerController = openBook(3);
		BaseViewerActivity viewer = viewerController.get();
		viewer.findViewById(AppInfo.getIdIdentifier("PersonalButton")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "write with pen"
		ShadowActivity.IntentForResult toPaint = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(PaintActivity.class.getName(), toPaint.intent.getComponent().getClassName());
		// The viewer is paused and stopped, as Android does when PaintActivity covers it.
		viewerController.pause().stop();

		ActivityController<PaintActivity> paintController = Robolectric.buildActivity(PaintActivity.class, toPaint.intent).setup();
		PaintActivity paint = paintController.get();
		paint.findViewById(AppInfo.getIdIdentifier("bigLine")).performClick();
		View paintView = ((ViewGroup) paint.findViewById(AppInfo.getIdIdentifier("Frame"))).getChildAt(0);
		int w = paintView.getWidth();
		int h = paintView.getHeight();
		// The page is fitted centred in the view, so the view's middle row is the page's middle row.
		drag(paintView, w * 0.1f, w * 0.9f, h / 2f);
		// The second stroke runs an eighth of the view higher; undo then removes it, and
		// btnRelease leaves with result 1005.
		drag(paintView, w * 0.1f, w * 0.9f, h / 2f - h / 8f);
		paint.findViewById(AppInfo.getIdIdentifier("btnUndo")).performClick();
		paint.findViewById(AppInfo.getIdIdentifier("btnRelease")).performClick();
		assertTrue(paint.isFinishing());
		assertEquals(1005, shadowOf(paint).getResultCode());
		paintController.pause().stop().destroy();

		// Only the first stroke, across the middle row of the book size (300 x 400), was saved.
		Bitmap pen = PNGFileCache.getImage(mStorage.getCachePenPath(3), new BitmapFactory.Options(), Util.getDeviceId(viewer));
		assertNotNull(pen);
		assertEquals(300, pen.getWidth());
		// Column 150 is the middle of the page. The kept stroke is at row 200, and every row more
		// than 4 away must be clear, so the undone stroke left nothing.
		assertTrue(Color.alpha(pen.getPixel(150, 200)) > 0);
		for (int y = 0; y < pen.getHeight(); y++) {
			assertTrue("pen row " + y, Math.abs(y - 200) <= 4 || Color.alpha(pen.getPixel(150, y)) == 0);
		}

		// The viewer comes back through restart, the paint result and then resume, the order
		// Android uses for a screen that returns.
		viewerController.restart();
		shadowOf(viewer).receiveResult(toPaint.intent, shadowOf(paint).getResultCode(), shadowOf(paint).getResultIntent());
		viewerController.resume();
		Bitmap shown = ((BitmapDrawable) viewer.mCurrentPageView.getDrawable()).getBitmap();
		// The page bitmap is the book size times 3; the pen layer is stretched over it.
		assertEquals(900, shown.getWidth());
		// Row 600 is pen row 200 times 3 and must show the stroke; row 450 (page row 150) lies
		// above it and must not be red.
		assertTrue(isRed(shown.getPixel(450, 600)));
		assertFalse(isRed(shown.getPixel(450, 450)));
	}

	/**
	 * V9: the auto-play video embedded in page 2 plays in place once downloaded; its full-screen
	 * button plays the same file in FullScreenVideoViewActivity, and back on the page it goes on.
	 */
	@Test
	public void embeddedVideoPlaysOnThePageAndFullScreen() throws Exception {
		ActivityController<? extends BaseViewerActivity> viewerController = openBook(2);
		BaseViewerActivity viewer = viewerController.get();
		// Page 2 has one embedded video, shown as the single child of the movie area.
		assertEquals(1, viewer.mMovieAreasView.getChildCount());
		PageEmbedVideoViewsLayout player = (PageEmbedVideoViewsLayout) viewer.mMovieAreasView.getChildAt(0);
		ShadowVideoView embedded = shadowOf((VideoView) player.getVideoView());
		assertTrue(embedded.getVideoPath().endsWith("/system/embed.dat"));
		assertTrue(new File(embedded.getVideoPath()).length() > 0);
		// START means the auto-play video is already playing in place after the download.
		assertEquals(ShadowVideoView.START, embedded.getCurrentVideoState());

		// Cleared so that the next started activity is the one the full-screen button starts.
		shadowOf(viewer).clearNextStartedActivities();
		player.findViewById(AppInfo.getIdIdentifier("fullScreenButton")).performClick();
		Intent toFullScreen = shadowOf(viewer).getNextStartedActivity();
		assertEquals(FullScreenVideoViewActivity.class.getName(), toFullScreen.getComponent().getClassName());
		viewerController.pause().stop();
		ActivityController<FullScreenVideoViewActivity> fullController = Robolectric
				.buildActivity(FullScreenVideoViewActivity.class, toFullScreen).setup();
		FullScreenVideoViewActivity full = fullController.get();
		ShadowVideoView fullVideo = shadowOf((VideoView) full.findViewById(AppInfo.getIdIdentifier("videoview")));
		// Full screen must play the very same file path.
		assertEquals(embedded.getVideoPath(), fullVideo.getVideoPath());
		assertEquals(ShadowVideoView.START, fullVideo.getCurrentVideoState());

		full.findViewById(AppInfo.getIdIdentifier("unFullScreenButton")).performClick();
		assertTrue(full.isFinishing());
		// The lifecycle follows Android's order for going back: the full-screen activity pauses,
		// the viewer restarts and resumes, and only then is the full-screen activity stopped and
		// destroyed.
		fullController.pause();
		viewerController.restart().resume();
		fullController.stop().destroy();
		// The page's video view gets its surface back and prepares again, as on a device.
		embedded.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, embedded.getCurrentVideoState());
	}

	/**
	 * V9 (video link, V6): the kind-6 link of page 3, chosen in the link list, plays its
	 * downloaded file in VideoPlayerActivity; a media error gives 1007 with the video's page,
	 * which the list hands back to the viewer.
	 */
	@Test
	public void linkVideoPlaysAndMediaErrorIsReported() throws Exception {
		ActivityController<? extends BaseViewerActivity> viewerController = openBook(3);
		BaseViewerActivity viewer = viewerController.get();
		viewer.findViewById(AppInfo.getIdIdentifier("LinkButton")).performClick();
		// The link list is started for a result, and the viewer pauses and stops behind it.
		ShadowActivity.IntentForResult toList = shadowOf(viewer).getNextStartedActivityForResult();
		viewerController.pause().stop();
		LinkListActivity list = Robolectric.buildActivity(LinkListActivity.class, toList.intent).setup().get();
		ListView rows = list.getListView();
		View videoRow = null;
		// Rows are found by their link_txt title; setup has laid out the list, so its rows exist
		// as children.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = (TextView) rows.getChildAt(i).findViewById(AppInfo.getIdIdentifier("link_txt"));
			if ("Video".equals(title.getText().toString())) {
				videoRow = rows.getChildAt(i);
			}
		}
		assertNotNull(videoRow);
		videoRow.performClick();

		// The list starts the player for a result, so the error can travel back through it.
		ShadowActivity.IntentForResult toPlayer = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(VideoPlayerActivity.class.getName(), toPlayer.intent.getComponent().getClassName());
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, toPlayer.intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(AppInfo.getIdIdentifier("video")));
		// The file downloaded from the stub, under its system-file name.
		assertTrue(video.getVideoPath().endsWith("/system/clip.dat"));
		assertTrue(new File(video.getVideoPath()).length() > 0);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// The file cannot be played.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(player.isFinishing());
		assertEquals(1007, shadowOf(player).getResultCode());
		// The player's result carries the video's page, 3.
		assertEquals(3, shadowOf(player).getResultIntent().getIntExtra("video_page_no", -1));

		// Given 1007, the list must finish with the same code and page extra.
		shadowOf(list).receiveResult(toPlayer.intent, 1007, shadowOf(player).getResultIntent());
		assertTrue(list.isFinishing());
		assertEquals(1007, shadowOf(list).getResultCode());
		assertEquals(3, shadowOf(list).getResultIntent().getIntExtra("video_page_no", -1));
		viewerController.restart();
		// The latest dialog is kept before the result goes in, so the wait below can tell a new
		// dialog from an old one.
		final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(viewer).receiveResult(toList.intent, 1007, shadowOf(list).getResultIntent());
		viewerController.resume();
		// The viewer asks the server for the file off the UI thread, then answers with a dialog.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
	}
}
