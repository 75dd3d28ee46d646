/*
 * Covers both paths WelcomeActivity takes, chosen by the "resource_exist" preference. On a first
 * launch it unpacks the resource zip into the app folder on external storage, deletes the zip,
 * sets resource_exist and resource_code to "1", opens GuideActivity and finishes. When storage is
 * removed or the folder can't be written, it toasts an error, stays open and leaves resource_exist
 * false. A later launch shows the version name and opens MainActivity after 1.5 s. The hotline
 * fetched from the stub server is stored, and an existing one is kept when the request fails.
 */
package com.ixberix.dictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.ixberix.dictionary.AppSupport;
import com.ixberix.dictionary.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class WelcomeActivityTest extends AppSupport {

	@Test
	public void firstLaunchUnpacksTheDataAndOpensTheGuide() throws Exception {
		WelcomeActivity activity = launch(WelcomeActivity.class, null);
		assertEquals(GuideActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// The database file exists after unpacking, and the downloaded zip is gone.
		assertTrue(new File(Environment.getExternalStorageDirectory() + APP_DIR + "dictionaryresource/dict.db").isFile());
		assertFalse(new File(Environment.getExternalStorageDirectory() + APP_DIR + "dictionaryresource.zip").exists());
		assertTrue(prefs().getBoolean("resource_exist", false));
		assertEquals("1", prefs().getString("resource_code", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstLaunchWithoutMountedStorageShowsTheErrorAndStays() throws Exception {
		// Marking storage as removed makes the activity report error_no_sd instead of unpacking.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		WelcomeActivity activity = launch(WelcomeActivity.class, null);
		waitForToast(R.string.error_no_sd);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertFalse(prefs().getBoolean("resource_exist", false));
	}

	@Test
	public void firstLaunchThatCannotWriteShowsTheIoError() throws Exception {
		// Deleting Android/data makes writing under the app folder fail, which the activity
		// reports with error_ioexception.
		new File(Environment.getExternalStorageDirectory(), "Android/data").delete();
		WelcomeActivity activity = launch(WelcomeActivity.class, null);
		waitForToast(R.string.error_ioexception);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(prefs().getBoolean("resource_exist", false));
	}

	@Test
	public void laterLaunchShowsTheVersionAndOpensMainAfterOneAndAHalfSeconds() throws Exception {
		installData();
		prefs().edit().putBoolean("resource_exist", true).commit();
		WelcomeActivity activity = launch(WelcomeActivity.class, null);
		assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
		// Nothing starts after 1400 ms, and MainActivity has started once 100 ms more have passed,
		// so the delay falls in (1400, 1500] ms.
		idleFor(1400);
		assertNull(shadowOf(activity).getNextStartedActivity());
		idleFor(100);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hotlineFromTheServerIsStoredWithoutQuotes() throws Exception {
		startServer(new File("stubs/www"));
		prefs().edit().putBoolean("resource_exist", true).commit();
		launch(WelcomeActivity.class, null);
		// The hotline arrives asynchronously, so the test polls the preferences; the stored value
		// must be exactly the bare digits.
		waitFor(() -> prefs().contains("hotline"));
		assertEquals("4008001234", prefs().getString("hotline", null));
	}

	@Test
	public void failedHotlineRequestKeepsTheStoredOne() throws Exception {
		prefs().edit().putBoolean("resource_exist", true).putString("hotline", "4001112222").commit();
		// The served folder doesn't exist, so every request gets a 404.
		startServer(new File("target/no-such-folder"));
		launch(WelcomeActivity.class, null);
		// The hotline request is a POST, so the test waits until the server has received it. The
		// sleep then lets the app handle the failed answer, and idleFor(0) runs anything it queued
		// on the main thread before the unchanged value is checked.
		waitFor(() -> server.getPosted().size() == 1);
		Thread.sleep(300);
		idleFor(0);
		assertEquals("4001112222", prefs().getString("hotline", null));
	}
}
