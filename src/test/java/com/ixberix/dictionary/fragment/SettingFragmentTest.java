/*
 * Exercises the settings tab of MainActivity against a stub HTTP server that serves a given
 * folder. data runs before each test and sets resource_code to "1", so the resource served from
 * stubs/www counts as newer. openSettings starts the server, builds MainActivity, keeps its
 * controller in main so a test can drive the lifecycle, and opens the settings tab. Answers from
 * the server arrive asynchronously, so tests wait for the red mark, a toast or a MyDialog before
 * asserting. The tests cover resource updates on Wi-Fi, mobile and no network, pausing, resuming
 * and leaving during a download, app version updates, recommended apps, the hotline and feedback.
 */
package com.ixberix.dictionary.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixberix.dictionary.AppSupport;
import com.ixberix.dictionary.R;
import com.ixberix.dictionary.activity.FeedbackActivity;
import com.ixberix.dictionary.activity.MainActivity;
import com.ixberix.dictionary.util.DBManager;
import com.ixberix.dictionary.view.MyDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SettingFragmentTest extends AppSupport {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<MainActivity> main;
	private MainActivity activity;

	@Before
	public void data() throws Exception {
		installData();
		prefs().edit().putString("resource_code", "1").commit();
	}

	private void openSettings(File root) throws Exception {
		startServer(root);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		activity = main.get();
		activity.findViewById(R.id.tab_rb_e).performClick();
		// Runs main-thread work queued by the tab click before the tests look at the settings
		// views.
		idleFor(0);
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no network at all: a type of -1 makes the active network info
		// null. Any other type gives a connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void waitForMark() throws InterruptedException {
		// iv_red turning visible is the sign that the server reports a newer resource; it is
		// polled because the check runs asynchronously.
		waitFor(() -> activity.findViewById(R.id.iv_red).getVisibility() == View.VISIBLE);
	}

	private int settingIcon() {
		RadioButton setting = (RadioButton) activity.findViewById(R.id.tab_rb_e);
		// Index 1 of the relative compound drawables is the top drawable, the tab's icon, compared
		// by the resource it was created from.
		return shadowOf(setting.getCompoundDrawablesRelative()[1]).getCreatedFromResId();
	}

	private MyDialog waitForMyDialog() throws InterruptedException {
		// Other dialogs can show too, so the test waits until the latest one is a MyDialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aNewerResourceMarksTheItemAndTheTab() throws Exception {
		openSettings(new File("stubs/www"));
		waitForMark();
		// Drains queued main-thread work so the tab icon reflects the mark before it is read.
		idleFor(0);
		// A newer resource swaps the tab icon to the "_new" selector.
		assertEquals(R.drawable.bottom_bar_icon_setting_selector_new, settingIcon());
	}

	@Test
	public void onWifiATapDownloadsAndUnzipsTheResourceAndStoresItsCode() throws Exception {
		// On Wi-Fi a tap on the marked item downloads at once, with no cost prompt.
		openMarkedUpdate(ConnectivityManager.TYPE_WIFI, new File("stubs/www")).performClick();
		waitForToast(R.string.update_success);
		assertEquals("2", prefs().getString("resource_code", null));
		// A fresh DBManager reads the unpacked database, so finding "Yield curve" there shows the
		// new data is in use.
		DBManager dm = new DBManager();
		dm.getDB();
		assertEquals("收益率曲线", dm.getWordFromWord("Yield curve").get("chinese"));
		// After the update the tab icon returns to the plain selector.
		assertEquals(R.drawable.bottom_bar_icon_setting_selector, settingIcon());
	}

	/** A folder serving the resource update with 16 MB that don't compress: more than the sockets buffer, so a paused answer stalls. */
	private File bigUpdate() throws Exception {
		File root = folder.getRoot();
		new File(root, "AppConfig").mkdirs();
		for (String xml : new String[] { "dictionary_resource.xml", "dictionary_version.xml" }) {
			Files.copy(new File("stubs/www/AppConfig", xml).toPath(), new File(root, "AppConfig/" + xml).toPath());
		}
		new File(root, "download").mkdirs();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream("stubs/www/download/dictionaryresource.zip"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root, "download/dictionaryresource.zip")))) {
			// Entries are stored without compression, so the zip stays as large as the data it
			// holds.
			out.setLevel(Deflater.NO_COMPRESSION);
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				// ZipInputStream ends each read at the end of the current entry, so transferTo
				// copies one entry at a time.
				in.transferTo(out);
			}
			// 16 << 20 is 16,777,216 bytes of noise, far more than the socket buffers hold.
			byte[] noise = new byte[16 << 20];
			// A fixed seed gives the same noise on every run.
			new Random(1).nextBytes(noise);
			out.putNextEntry(new ZipEntry("dictionaryresource/noise"));
			out.write(noise);
		}
		return root;
	}

	private static byte[] installedDict() throws Exception {
		// The installed dictionary is compared byte for byte before and after, to show a stopped
		// or paused download replaced nothing.
		return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.ixberix.dictionary/dictionaryresource/dict.db").toPath());
	}

	/** On the given network, opens the settings with the update from root marked; returns the item to tap. */
	private View openMarkedUpdate(int type, File root) throws Exception {
		// The network is set before the activity is built, so the first check already sees it.
		network(type);
		openSettings(root);
		waitForMark();
		return activity.findViewById(R.id.downloadView);
	}

	@Test
	public void aPausedResourceUpdateResumesAndCompletes() throws Exception {
		View item = openMarkedUpdate(ConnectivityManager.TYPE_WIFI, bigUpdate());
		byte[] installed = installedDict();
		// The first tap starts the download and the second pauses it. The sleep lets the paused
		// transfer fill the buffers and stall.
		item.performClick();
		item.performClick();
		Thread.sleep(500);
		idleFor(0);
		// While paused, the progress bar stays shown, no stop toast appears, resource_code stays
		// "1" and the installed dictionary is unchanged.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_download).getVisibility());
		assertNotEquals(string(R.string.stop), ShadowToast.getTextOfLatestToast());
		assertEquals("1", prefs().getString("resource_code", null));
		assertArrayEquals(installed, installedDict());
		// The server answers each request on its own thread, so a version check still completes
		// while the paused download holds its connection.
		activity.findViewById(R.id.updateVersionView).performClick();
		waitForToast(R.string.latest_version);
		// A third tap resumes the download, which then finishes and stores code "2".
		item.performClick();
		waitForToast(R.string.update_success);
		assertEquals("2", prefs().getString("resource_code", null));
	}

	@Test
	public void leavingDuringAPausedResourceUpdateStopsItAndKeepsTheData() throws Exception {
		View item = openMarkedUpdate(ConnectivityManager.TYPE_WIFI, bigUpdate());
		byte[] installed = installedDict();
		item.performClick();
		item.performClick();
		// Taking the activity through pause, stop and destroy while paused ends the download with
		// the stop toast and leaves the old resource in place.
		main.pause().stop().destroy();
		waitForToast(R.string.stop);
		assertEquals("1", prefs().getString("resource_code", null));
		assertArrayEquals(installed, installedDict());
	}

	@Test
	public void aDialogWithoutAConfirmListenerClosesOnOk() {
		// A MyDialog given no confirm listener still closes when OK is pressed.
		MyDialog dialog = new MyDialog(launch(FeedbackActivity.class, null));
		dialog.show();
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void onMobileTheCostPopupShowsTheSizeFirst() throws Exception {
		openMarkedUpdate(ConnectivityManager.TYPE_MOBILE, new File("stubs/www")).performClick();
		// On a mobile network the tap opens a cost popup instead of downloading. The popup's text
		// states the zip's size, 0.01M for the stub file, and the progress bar stays invisible
		// because nothing has started.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(((TextView) popup.findViewById(R.id.tv_cost)).getText().toString().contains("0.01M"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_download).getVisibility());
	}

	@Test
	public void withoutNetworkATapOnlyTellsSo() throws Exception {
		// A type of -1 gives no active network, so the tap only toasts no_net and the code stays
		// "1".
		openMarkedUpdate(-1, new File("stubs/www")).performClick();
		waitForToast(R.string.no_net);
		assertEquals("1", prefs().getString("resource_code", null));
	}

	@Test
	public void withNothingNewerBothChecksSaySo() throws Exception {
		// With code "2" stored, the served resource is no newer, so no red mark appears and both
		// items toast that nothing is newer.
		prefs().edit().putString("resource_code", "2").commit();
		openSettings(new File("stubs/www"));
		activity.findViewById(R.id.updateVersionView).performClick();
		waitForToast(R.string.latest_version);
		activity.findViewById(R.id.downloadView).performClick();
		waitForToast(R.string.lastest_resource);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_red).getVisibility());
	}

	@Test
	public void aNewerAppVersionIsOfferedOnStartAndInSettingsAndConfirmingInstallsIt() throws Exception {
		File root = folder.getRoot();
		new File(root, "AppConfig").mkdirs();
		// Copies the served version XML with versionCode 1 changed to 2, so the server offers a
		// newer app.
		Files.writeString(new File(root, "AppConfig/dictionary_version.xml").toPath(),
				Files.readString(new File("stubs/www/AppConfig/dictionary_version.xml").toPath())
						.replace("<versionCode>1<", "<versionCode>2<"));
		new File(root, "download").mkdirs();
		Files.copy(new File("stubs/www/download/update.apk").toPath(), new File(root, "download/update.apk").toPath());
		openSettings(root);
		// The offer appears on its own when settings open; the settings item must then raise a
		// second MyDialog, told apart from the first by identity.
		MyDialog onStart = waitForMyDialog();
		activity.findViewById(R.id.updateVersionView).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != onStart && ShadowDialog.getLatestDialog() instanceof MyDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		Intent install = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory() + APP_DIR + "update.apk");
		// Confirming downloads update.apk into the app folder and starts a view intent on that
		// file with the package-archive type; matching lengths show the whole file arrived.
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(new File(root, "download/update.apk").length(), apk.length());
	}

	@Test
	public void anInstalledRecommendedAppOpensThroughTheDialog() throws Exception {
		ComponentName cfa = new ComponentName("com.ixberix.tiku.cfa", "com.ixberix.tiku.cfa.MainActivity");
		// Registering a launcher activity for the package makes the app see it as installed, so
		// its button offers to open it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cfa);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cfa, launcher);
		openSettings(new File("stubs/www"));
		activity.findViewById(R.id.btn_cfa).performClick();
		MyDialog dialog = waitForMyDialog();
		assertEquals(string(R.string.jump_to_recommend), ((TextView) dialog.findViewById(R.id.mTvTitleDia)).getText());
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		assertEquals(cfa, nextStarted(activity).getComponent());
	}

	@Test
	public void aRecommendedAppThatIsNotInstalledIsOfferedForDownload() throws Exception {
		openSettings(new File("stubs/www"));
		// No package is registered for this button's app, so the dialog offers a download instead.
		activity.findViewById(R.id.btn_gdwx).performClick();
		MyDialog dialog = waitForMyDialog();
		assertEquals(string(R.string.download_apk), ((TextView) dialog.findViewById(R.id.mTvTitleDia)).getText());
	}

	@Test
	public void theHotlineDialogDialsTheStoredNumber() throws Exception {
		prefs().edit().putString("hotline", "4001112222").commit();
		openSettings(new File("stubs/www"));
		activity.findViewById(R.id.hotLine).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent dial = nextStarted(activity);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI carries a space after "tel:" before the stored number.
		assertEquals("tel: 4001112222", dial.getDataString());
	}

	@Test
	public void feedbackRefusesEmptyTextAndSendsTheRest() throws Exception {
		openSettings(new File("stubs/www"));
		activity.findViewById(R.id.ReportProblemView).performClick();
		// The report item starts an intent, which is then used to launch FeedbackActivity.
		FeedbackActivity feedback = launch(FeedbackActivity.class, nextStarted(activity));
		feedback.findViewById(R.id.mBtnFeedBackCommit).performClick();
		waitForToast(R.string.content_unfilled);
		// Empty text is refused with content_unfilled before any request, so nothing has been
		// posted.
		assertTrue(server.getPosted().isEmpty());
		((EditText) feedback.findViewById(R.id.feedEditText)).setText("Search misses a term");
		feedback.findViewById(R.id.mBtnFeedBackCommit).performClick();
		waitForToast(R.string.feedback_success);
		assertTrue(feedback.isFinishing());
		// The feedback goes out as a form-encoded POST, so spaces appear as "+".
		assertTrue(server.getPosted().contains("content=Search+misses+a+term"));
	}

	@Test
	public void feedbackThatCannotBeSentStaysOnTheScreen() throws Exception {
		// An empty folder makes every request a 404, so sending fails with no_net_exception and
		// the feedback screen stays open.
		startServer(folder.getRoot());
		FeedbackActivity feedback = launch(FeedbackActivity.class, null);
		((EditText) feedback.findViewById(R.id.feedEditText)).setText("Hello");
		feedback.findViewById(R.id.mBtnFeedBackCommit).performClick();
		waitForToast(R.string.no_net_exception);
		assertFalse(feedback.isFinishing());
	}
}
