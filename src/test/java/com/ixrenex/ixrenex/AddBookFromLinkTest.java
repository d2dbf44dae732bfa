/*
 * Tests the path from an ixrenexbook link to an open book under Robolectric.
 * DirectLinkReceiverActivity is started with a VIEW intent. The BookRegisterActivity it asks for
 * is built by hand, and its result is handed back to the receiver, whose confirm dialog then
 * starts RichViewerActivity. The helpers must run in order: openLink fills mReceiver,
 * mRegisterIntent and mRegister, and register and confirmAndGetViewer read them. Tests that stop
 * BookServer restart it in a finally block, so a failing assertion still leaves it running for the
 * next test.
 */
package com.ixrenex.ixrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvivo.actibook.activity.TextSearchActivity;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.ixrenex.ixrenex.activity.BookRegisterActivity;
import com.ixrenex.ixrenex.activity.DirectLinkReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import stubserver.BookServer;

/** S2: a book link adds the book (sign-in, count, files, history row) and opens the viewer (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class AddBookFromLinkTest {

	private Context mContext;
	/**
	 * Replaced on every openLink call, so after a second link only the latest receiver and
	 * registration can be reached.
	 */
	private ActivityController<DirectLinkReceiverActivity> mReceiver;
	/**
	 * Kept so the same intent can be passed to receiveResult, which lets the shadow pair the
	 * result with the request the receiver made.
	 */
	private Intent mRegisterIntent;
	private ActivityController<BookRegisterActivity> mRegister;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetModels();
		TestSupport.startServer();
		mContext = RuntimeEnvironment.getApplication();
	}

	/** Opens the link as Android does and starts the BookRegisterActivity it asks for. */
	private void openLink(String link) {
		// setup() runs create, start and resume, so by the time it returns the receiver has read
		// the link and asked for the registration.
		mReceiver = Robolectric.buildActivity(DirectLinkReceiverActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		// Calling getNextStartedActivityForResult removes the request from the shadow's queue, so
		// each openLink call sees only its own link's request.
		ShadowActivity.IntentForResult started = shadowOf(mReceiver.get()).getNextStartedActivityForResult();
		mRegisterIntent = started.intent;
		assertEquals(BookRegisterActivity.class.getName(), mRegisterIntent.getComponent().getClassName());
		// Robolectric does not run the started activity itself; building it from the captured
		// intent gives it the extras the receiver put there.
		mRegister = Robolectric.buildActivity(BookRegisterActivity.class, mRegisterIntent).setup();
	}

	/** Opens the link, waits for the registration and hands its result back to the receiver; returns the result code. */
	private int register(String link) throws Exception {
		openLink(link);
		// Registration talks to the stub server and ends later; polling until it finishes itself
		// means the result code and intent read next are final.
		TestSupport.waitFor(() -> mRegister.get().isFinishing());
		ShadowActivity registerShadow = shadowOf(mRegister.get());
		// Without this hand-back the receiver never learns the outcome and shows no confirm dialog
		// for confirmAndGetViewer to find.
		shadowOf(mReceiver.get()).receiveResult(mRegisterIntent, registerShadow.getResultCode(),
				registerShadow.getResultIntent());
		return registerShadow.getResultCode();
	}

	/** Answers "yes" on the receiver's dialog and returns the viewer it starts. */
	private Intent confirmAndGetViewer(String expectedMessage) {
		// Takes the most recently shown dialog, so nothing may show another dialog between
		// register and this call.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(expectedMessage, message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click only posts work; idling the main looper runs it, so the viewer start and the
		// history row exist before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent viewer = shadowOf(mReceiver.get()).getNextStartedActivity();
		assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
		return viewer;
	}

	private static String message(AlertDialog dialog) {
		// Reads the framework message view, so this works only for dialogs whose text was given as
		// a message.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void linkAddsTheBookAndOpensTheViewerAtItsPage() throws Exception {
		// The stub's counter for book1 is read first, so the later check counts this test's
		// sign-ins whatever earlier tests did.
		int countBefore = BookServer.count("book1");
		openLink("ixrenexbook:///bid=book1&pwd=pw1111&csid=1&pageno=2");
		TestSupport.waitFor(() -> mRegister.get().isFinishing());

		ShadowActivity registerShadow = shadowOf(mRegister.get());
		// This test expects 1009 for a book not yet on the shelf; the already-on-shelf tests
		// expect 1010 instead.
		assertEquals(1009, registerShadow.getResultCode());
		shadowOf(mReceiver.get()).receiveResult(mRegisterIntent, registerShadow.getResultCode(),
				registerShadow.getResultIntent());

		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.util_outer_alert_view_book_check_dialog_message), message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The 1 matches the link's csid=1, which selects the history row.
		HistoryBook row = HistoryBookModel.getInstance(mContext).getHistoryBookByBookId("book1", 1);
		assertNotNull(row);
		assertEquals(BookServer.bookUrl("book1"), row.getBookUrl());
		assertTrue(row.isInBookShelf());
		assertTrue(row.isInHistoryList());
		assertEquals(countBefore + 1, BookServer.count("book1"));

		Intent viewer = shadowOf(mReceiver.get()).getNextStartedActivity();
		assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("book1", viewer.getStringExtra("book_id"));
		assertEquals(BookServer.bookUrl("book1"), viewer.getStringExtra("book_url"));
		// The link asked for pageno=2 and the extra carries 1, one less than the link's number.
		assertEquals(1, viewer.getIntExtra("page_no", -1));
		// File.length() is 0 for a missing file, so each check fails both for an absent file and
		// for an empty one.
		File dir = new File(viewer.getStringExtra("book_path"));
		for (String name : new String[] { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml", "pages.xml",
				"filelist.xml", "cover.png" }) {
			assertTrue(name, new File(dir, name).length() > 0);
		}
		// The receiver finishes itself once it has started the viewer.
		assertTrue(mReceiver.get().isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheAlertAndStoresNothing() throws Exception {
		openLink("ixrenexbook:///bid=book1&pwd=wrong&csid=1");
		// Nothing is handed back here. The alert appears while the registration is still open, so
		// the test waits for the dialog rather than for the activity to finish.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.outer_alert_book_alert_dialog_message), message(alert));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The alert's positive button is what ends the registration.
		assertTrue(mRegister.get().isFinishing());
		assertNull(HistoryBookModel.getInstance(mContext).getHistoryBookByBookId("book1", 1));
	}

	@Test
	public void noNetworkShowsTheFailureDialog() throws Exception {
		// Both the reported network and the stub server are taken away, so the app's offline check
		// and any request it still makes both fail.
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		BookServer.stop();
		try {
			openLink("ixrenexbook:///bid=book1&pwd=pw1111&csid=1");
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(mContext.getString(R.string.util_outer_alert_addbook_at_offline), message(alert));
			assertNull(HistoryBookModel.getInstance(mContext).getHistoryBookByBookId("book1", 1));
		} finally {
			TestSupport.startServer();
		}
	}

	@Test
	public void keywordWithoutPageOpensTheViewerOnTheSearchForThatWord() throws Exception {
		// The book's BGM plays as media of one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		assertEquals(1009, register("ixrenexbook:///bid=book1&pwd=pw1111&csid=1&keyword=cherry"));
		Intent viewerIntent = confirmAndGetViewer(mContext.getString(R.string.util_outer_alert_view_book_check_dialog_message));
		assertEquals("cherry", viewerIntent.getStringExtra("search_keyword"));
		// The default of 0 differs from the expected -1, so this proves the extra was set and not
		// merely missing.
		assertEquals(-1, viewerIntent.getIntExtra("page_no", 0));

		// With no page the viewer opens its search screen at once, which searches the book for the word.
		RichViewerActivity viewer = Robolectric.buildActivity(RichViewerActivity.class, viewerIntent).setup().get();
		// The viewer starts the search screen during setup because no page was given, so it is
		// already queued here.
		Intent searchIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(TextSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
		final TextSearchActivity search = Robolectric.buildActivity(TextSearchActivity.class, searchIntent).setup().get();
		// The progress bar going GONE marks the end of the search; checking the list earlier could
		// see partial results.
		TestSupport.waitFor(() -> search.findViewById(AppInfo.getIdIdentifier("text_search_progressbar"))
				.getVisibility() == View.GONE);
		assertEquals("cherry", ((EditText) search.findViewById(AppInfo.getIdIdentifier("SearchWord"))).getText().toString());
		assertEquals(1, ((AbsListView) search.findViewById(AppInfo.getIdIdentifier("ListView"))).getAdapter().getCount());
		// matchTexts is a static list on TextSearchActivity, read directly: the single match for
		// the word is on page 3.
		assertEquals(3, TextSearchActivity.matchTexts.get(0).getPageNum());
		// The whole-book download must not outlive this test's database.
		viewer.stopDownloadTasks();
	}

	@Test
	public void aBookAlreadyOnTheShelfIsNotRegisteredAgainAndOpens() throws Exception {
		int countBefore = BookServer.count("book1");
		// The first registration puts the book on the shelf; its result code is not checked.
		register("ixrenexbook:///bid=book1&pwd=pw1111&csid=1");
		// Moved to the second shelf since: a new registration would put it back on the first.
		HistoryBookModel model = HistoryBookModel.getInstance(mContext);
		HistoryBook row = model.getHistoryBookByBookId("book1", 1);
		row.setBookGroupId(1);
		model.updateHistoryBook(row);

		assertEquals(1010, register("ixrenexbook:///bid=book1&pwd=pw1111&csid=1"));
		Intent viewer = confirmAndGetViewer(mContext.getString(R.string.util_outer_alert_book_added_dialog_message));
		assertEquals("book1", viewer.getStringExtra("book_id"));
		// Only one more sign-in over two links: the second link did not register the book again.
		assertEquals(countBefore + 1, BookServer.count("book1"));
		// A single history row shows that the second link added no duplicate row.
		assertEquals(1, model.getHistoryBooks().size());
		// The group set above is unchanged, so no new registration moved the book back.
		assertEquals(1, model.getHistoryBookByBookId("book1", 1).getBookGroupId());
	}

	@Test
	public void aLinkByTheBookUrlOpensTheBookUnderTheCsidItWasRegisteredWith() throws Exception {
		assertEquals(1009, register("ixrenexbook:///bid=book1&pwd=pw1111&csid=2"));
		// Uri.encode percent-encodes the URL, so its own colon, slashes and query do not break up
		// the link.
		String urlLink = "ixrenexbook:///urlprm=" + Uri.encode(BookServer.bookUrl("book1"));
		// Still on the shelf: the link gives no csid, the registration hands back the book's own.
		assertEquals(1010, register(urlLink));
		Intent viewer = confirmAndGetViewer(mContext.getString(R.string.util_outer_alert_book_added_dialog_message));
		// This link carries no csid, so the 2 comes from the registration the book was stored
		// under. The default 0 would show a missing extra.
		assertEquals(2, viewer.getIntExtra("book_csid", 0));

		// Taken off the shelf since: the link puts it back and opens it.
		HistoryBookModel model = HistoryBookModel.getInstance(mContext);
		HistoryBook row = model.getHistoryBookByBookId("book1", 2);
		row.setIsInBookShelf(false);
		model.updateHistoryBook(row);
		// Off the shelf, the book is registered again (1009) instead of just opened (1010).
		assertEquals(1009, register(urlLink));
		viewer = confirmAndGetViewer(mContext.getString(R.string.util_outer_alert_view_book_check_dialog_message));
		assertEquals(2, viewer.getIntExtra("book_csid", 0));
		assertTrue(model.getHistoryBookByBookId("book1", 2).isInBookShelf());

		// With the server out of reach the shelf's copy opens, under its csid too.
		BookServer.stop();
		try {
			assertEquals(1010, register("ixrenexbook:///bid=book1&pwd=pw1111&csid=2"));
			viewer = confirmAndGetViewer(mContext.getString(R.string.util_outer_alert_book_added_dialog_message));
			assertEquals(2, viewer.getIntExtra("book_csid", 0));
		} finally {
			TestSupport.startServer();
		}
	}
}
