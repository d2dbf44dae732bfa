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
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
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

import java.io.File;

import stubserver.BookServer;

/** S2: a book link adds the book (sign-in, count, files, history row) and opens the viewer (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class AddBookFromLinkTest {

	private Context mContext;
	private ActivityController<DirectLinkReceiverActivity> mReceiver;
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
		mReceiver = Robolectric.buildActivity(DirectLinkReceiverActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		ShadowActivity.IntentForResult started = shadowOf(mReceiver.get()).getNextStartedActivityForResult();
		mRegisterIntent = started.intent;
		assertEquals(BookRegisterActivity.class.getName(), mRegisterIntent.getComponent().getClassName());
		mRegister = Robolectric.buildActivity(BookRegisterActivity.class, mRegisterIntent).setup();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void linkAddsTheBookAndOpensTheViewerAtItsPage() throws Exception {
		int countBefore = BookServer.count("book1");
		openLink("ixrenexbook:///bid=book1&pwd=pw1111&csid=1&pageno=2");
		TestSupport.waitFor(() -> mRegister.get().isFinishing());

		ShadowActivity registerShadow = shadowOf(mRegister.get());
		assertEquals(1009, registerShadow.getResultCode());
		shadowOf(mReceiver.get()).receiveResult(mRegisterIntent, registerShadow.getResultCode(),
				registerShadow.getResultIntent());

		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.util_outer_alert_view_book_check_dialog_message), message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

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
		assertEquals(1, viewer.getIntExtra("page_no", -1));
		File dir = new File(viewer.getStringExtra("book_path"));
		for (String name : new String[] { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml", "pages.xml",
				"filelist.xml", "cover.png" }) {
			assertTrue(name, new File(dir, name).length() > 0);
		}
		assertTrue(mReceiver.get().isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheAlertAndStoresNothing() throws Exception {
		openLink("ixrenexbook:///bid=book1&pwd=wrong&csid=1");
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.outer_alert_book_alert_dialog_message), message(alert));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mRegister.get().isFinishing());
		assertNull(HistoryBookModel.getInstance(mContext).getHistoryBookByBookId("book1", 1));
	}

	@Test
	public void noNetworkShowsTheFailureDialog() throws Exception {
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
}
