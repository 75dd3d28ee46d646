/*
 * Base class for the Robolectric tests. Before each test it marks external storage as mounted and
 * resets MyToast's last text; after each test it stops any server it started and clears the proxy
 * properties. Subclasses call installData to unzip the shipped dictionary into the app folder,
 * startServer to route HTTP through a StubServer, and the wait helpers to run the main looper
 * while background tasks finish.
 */
package com.ixberix.dictionary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.ixberix.dictionary.util.UnzipManager;
import com.ixberix.dictionary.view.MyToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** What every test of the app shares: a phone with mounted storage, the data, the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSupport {
	protected static final String APP_DIR = "/Android/data/com.ixberix.dictionary/";
	protected StubServer server;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creates the Android/data folder on the emulated storage, where the app folder is placed.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
	}

	/** MyToast drops a text shown within 2 s, by a clock that starts again in each test. */
	@Before
	public void forgetLastToast() throws Exception {
		Field last = MyToast.class.getDeclaredField("mTextLast");
		last.setAccessible(true);
		// Setting the static field to empty lets the first toast of a test appear even when the
		// previous test showed the same text.
		last.set(null, "");
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		// Cleared so that a later test does not keep a proxy setting left behind by this one.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Unpacks the shipped dictionary as the first launch does. */
	protected static void installData() throws Exception {
		String dir = Environment.getExternalStorageDirectory() + APP_DIR;
		new UnzipManager().unzip("src/main/assets/dictionaryresource.zip", dir);
	}

	protected void startServer(File root) throws Exception {
		server = new StubServer(root);
		server.useAsProxy();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dictionary", Context.MODE_PRIVATE);
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Allows at most 500 rounds of a 10 ms sleep plus a looper idle, about 5 s in all, before
		// the test fails.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 500) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void waitForToast(int id) throws InterruptedException {
		waitFor(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static Intent nextStarted(Activity activity) throws InterruptedException {
		// A one-element array is used because the lambda cannot assign to a local variable.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
