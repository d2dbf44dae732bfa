/*
 * Boots the app under Robolectric as a device would and saves a picture of its first screen. The
 * test starts the stub server, optionally passes a link through its receiving activity and the
 * screen that activity starts for a result, then starts the launcher activity. It waits until no
 * visible indeterminate spinner remains and draws the decor view to a PNG. Every activity is made
 * through start(Intent, ComponentName), which fakes the task list before build() loads the class
 * and runs setup(); the main looper is idled by hand throughout.
 */
package com.ixrenex.ixrenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * Starts the program as Android does, under Robolectric, with the stub server of stubs/ running, and writes
 * target/shelf.png, the screen of the shelf:
 *
 * <pre>
 * mvn -B test -Dtest=StartApp                                                  # the launcher
 * mvn -B test -Dtest=StartApp -Dlink='ixrenexbook:///bid=book1&amp;pwd=pw1111&amp;csid=1'  # add a book from a link first
 * </pre>
 *
 * The launcher activity is the manifest's MAIN/LAUNCHER one, found through the PackageManager. A link goes as a
 * VIEW intent to the activity that the manifest names for it; its screens are followed until the book is added
 * (the "view the book?" question is answered no), then the app is started from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * The application Robolectric creates from the manifest; both its PackageManager lookups and
	 * the ActivityManager shadow that gets the faked task list come from here.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		// An unset or empty -Dlink skips the link flow, so only the launcher is started.
		String link = System.getProperty("link");
		if (link != null && link.length() > 0) {
			addBookFromLink(link);
		}
		// getLaunchIntentForPackage returns null when the manifest declares no MAIN/LAUNCHER
		// activity, which the assert turns into a readable failure.
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		assertNotNull("no launcher activity in the manifest", launch);
		// setup() runs create, start, resume and makes the window visible, so the decor view
		// exists before the wait below.
		Activity shelf = start(launch, launch.getComponent()).get();
		// The covers load on worker threads; each shows a spinner until its picture is in.
		TestSupport.waitFor(() -> !spinning(shelf.getWindow().getDecorView()));
		File png = new File("target/shelf.png");
		writePng(shelf.getWindow().getDecorView(), png);
		assertTrue(png.length() > 0);
	}

	/** Sends the link as a VIEW intent and follows its screens until the book is stored. */
	private void addBookFromLink(String link) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// MATCH_DEFAULT_ONLY keeps only activities whose filter carries the DEFAULT category, as
		// implicit starts require; null means no activity takes the link's scheme.
		ResolveInfo target = mApp.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull("no activity takes " + link, target);
		// The resolved class is made explicit because build() loads the activity class by the
		// component's name.
		ComponentName receiverName = new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
		ActivityController<? extends Activity> receiver = start(view, receiverName);
		// Robolectric only records startActivityForResult; the recorded intent is taken here, and
		// null means the receiver started nothing.
		ShadowActivity.IntentForResult next = shadowOf(receiver.get()).getNextStartedActivityForResult();
		assertNotNull(receiverName.getClassName() + " started nothing", next);
		final Activity register = build(next.intent).setup().get();
		// The result code and intent are read only after the screen finishes, so a result set
		// during its work is not missed.
		TestSupport.waitFor(register::isFinishing);
		// The app targets API 22: Android hands the result over before the receiver comes back to the front.
		shadowOf(receiver.get()).receiveResult(next.intent, shadowOf(register).getResultCode(),
				shadowOf(register).getResultIntent());
		// Runs what the receiver posted on getting the result, such as showing the question
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be null or already dismissed, and then the flow goes on without a
		// click.
		if (question != null && question.isShowing() && question.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
			question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Lets the click's handling finish before the launcher is started.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the activity of the intent in a task of its own (Robolectric keeps no task list). */
	private ActivityController<? extends Activity> start(Intent intent, ComponentName component) throws Exception {
		intent.setComponent(component);
		// The faked task has this activity as its base and holds one activity, so a running-tasks
		// query made during setup finds it at the root; each call replaces the whole list.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = component;
		task.numActivities = 1;
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		return build(intent).setup();
	}

	/**
	 * asSubclass throws ClassCastException for a class that is not an Activity; the returned
	 * controller is not yet created, so callers run setup().
	 */
	private static ActivityController<? extends Activity> build(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent);
	}

	/**
	 * Depth-first search for a visible indeterminate ProgressBar. A view that is not VISIBLE hides
	 * its whole subtree, so a spinner inside a GONE parent counts as stopped; determinate bars
	 * never count.
	 */
	private static boolean spinning(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void writePng(View decor, File png) throws Exception {
		// createBitmap throws IllegalArgumentException for a width or height of 0, so the view
		// must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("StartApp: wrote " + png.getAbsolutePath());
	}
}
