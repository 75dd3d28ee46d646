/*
 * Each round builds the activity named by the last started intent, then idles the main looper for
 * up to 200 rounds waiting for it to start another. It prints the screen, and if nothing was
 * started it clicks through the bottom tabs or the start button to find the next screen. The loop
 * ends when a screen leads nowhere.
 */
package com.ixberix.dictionary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The app's start (README): plays the phone. It brings up the stub server, mounts external
 * storage, launches the launcher activity, follows each activity that a screen starts and prints
 * what each screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() throws Exception {
		new StubServer(new File("stubs/www")).useAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		Intent next = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		while (next != null) {
			System.out.println("  starts " + next.getComponent().getShortClassName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// Cleared so that the wait below ends only on an intent started by this activity.
			next = null;
			// Each of up to 200 rounds is a 20 ms real sleep, which lets background tasks run,
			// plus 100 ms of looper time.
			for (int i = 0; i < 200 && next == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(activity).getNextStartedActivity();
			}
			print(activity);
			if (next == null && activity.findViewById(R.id.lv_bar_bottom) != null) {
				ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.lv_bar_bottom);
				// Starts at 1 because the first tab's fragment is shown on launch and has already
				// been printed.
				for (int i = 1; i < tabs.getChildCount(); i++) {
					tabs.getChildAt(i).performClick();
					for (int wait = 0; wait < 10; wait++) {
						Thread.sleep(50);
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					}
					System.out.println("  -- tab " + ((TextView) tabs.getChildAt(i)).getText());
					print(activity);
				}
			}
			// If the screen still started nothing after the tabs, it is left through its start
			// button when it has one; otherwise next stays null and the loop ends.
			if (next == null && activity.findViewById(R.id.btn_start) != null) {
				activity.findViewById(R.id.btn_start).performClick();
				next = shadowOf(activity).getNextStartedActivity();
			}
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view) {
		// Hidden or gone views are skipped together with all their children, so the hidden
		// fragments of the tabs print nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
