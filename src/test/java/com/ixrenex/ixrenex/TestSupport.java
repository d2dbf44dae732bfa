/*
 * The helpers share the test thread: waitFor alternates idling the Robolectric main looper with 20
 * ms sleeps, so work posted back from real worker threads is delivered between checks of the
 * condition.
 */
package com.ixrenex.ixrenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import stubserver.BookServer;

/** Helpers shared by the tests: the stub book server, fresh model singletons, waiting on tasks. */
public final class TestSupport {

	/**
	 * Only the classes listed here are reset; a model missing from the list keeps its instance
	 * from one test to the next.
	 */
	private static final Class<?>[] MODELS = { com.dalvivo.actibook.model.HistoryBookModel.class,
			com.dalvivo.actibook.model.BookmarkModel.class, com.dalvivo.actibook.model.PageModel.class,
			com.ixrenex.ixrenex.model.LinkModel.class, com.ixrenex.ixrenex.model.BookGroupModel.class };

	private TestSupport() {
	}

	/** Starts the stub server of stubs/ on this machine (once per run). */
	public static void startServer() {
		try {
			BookServer.start(new File("stubs/books"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Drops the models' singletons, which would otherwise keep the previous test's database. */
	public static void resetModels() throws Exception {
		for (Class<?> model : MODELS) {
			for (Field f : model.getDeclaredFields()) {
				// Only static fields whose declared type is exactly the model class are cleared,
				// so an instance held in a field of another type stays.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == model) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds (tasks run on real threads); fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that turns true on the
			// last pass still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
