/*
 * Runs MainActivity against the unzipped dictionary, with a three-entry search history already
 * stored in the dictionary preferences, one of them the id 0 word that is not in the dictionary.
 * The helpers open the screen, click a tab and run the looper, lay out a ListView's rows so its
 * children exist, and delete a row through the long-click popup. Each test opens its own screen
 * after this setup.
 */
package com.ixberix.dictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixberix.dictionary.AppSupport;
import com.ixberix.dictionary.R;
import com.ixberix.dictionary.util.DBManager;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppSupport {
	/**
	 * Stored as JSON under data_search, and the tests expect rows in this order: position 0 is
	 * Asset (id 10), 1 is foo (id 0) and 2 is Balance sheet (id 1).
	 */
	private static final String HISTORY = "[{\"id\":\"10\",\"english\":\"Asset\",\"chinese\":\"资产\"},"
			+ "{\"id\":\"0\",\"english\":\"foo\",\"chinese\":\"-\"},"
			+ "{\"id\":\"1\",\"english\":\"Balance sheet\",\"chinese\":\"资产负债表\"}]";
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		installData();
		prefs().edit().putString("data_search", HISTORY).commit();
	}

	private void open() {
		activity = launch(MainActivity.class, null);
	}

	private void tab(int id) {
		activity.findViewById(id).performClick();
		idleFor(0);
	}

	private ListView list(int id) {
		ListView lv = (ListView) activity.findViewById(id);
		// populateItems lays out the rows so that getChildAt returns views.
		shadowOf(lv).populateItems();
		return lv;
	}

	private void deleteInPopup(ListView lv, int position) {
		// Calls the long-click listener directly with the row's view, then clicks delete in the
		// popup that it opened.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete)
				.performClick();
	}

	@Test
	public void eachTabShowsItsFragmentAndHidesTheOthers() {
		open();
		int[] tabs = { R.id.tab_rb_b, R.id.tab_rb_c, R.id.tab_rb_d, R.id.tab_rb_e, R.id.tab_rb_b };
		for (int tab : tabs) {
			tab(tab);
			// Relies on the four tab ids being consecutive resource ids, so tab_rb_b gives 0 and
			// tab_rb_e gives 3; the last entry returns to the first tab.
			int index = tab - R.id.tab_rb_b;
			for (int i = 0; i < 4; i++) {
				assertEquals("tab " + index + ", fragment " + i, i == index, activity.fragments.get(i).isVisible());
			}
		}
	}

	@Test
	public void wordCollectedOnTheTranslateTabAppearsOnTheCollectionTab() {
		open();
		tab(R.id.tab_rb_d);
		assertEquals(0, list(R.id.lv).getCount());
		tab(R.id.tab_rb_b);
		list(R.id.lv_histroy).getChildAt(0).findViewById(R.id.iv_collect).performClick();
		// Collected ids are expected as one string with a comma on each side of every id, so
		// collecting id 10 into an empty collection gives ,10,.
		assertEquals(",10,", prefs().getString("data_collection", null));
		tab(R.id.tab_rb_d);
		ListView collected = list(R.id.lv);
		assertEquals(1, collected.getCount());
		assertEquals("Asset", ((Map<?, ?>) collected.getItemAtPosition(0)).get("english"));
	}

	@Test
	public void newAndClearBroadcastsSwapTheSettingTabIconUntilTheScreenIsDestroyed() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		activity = main.get();
		RadioButton setting = (RadioButton) activity.findViewById(R.id.tab_rb_e);
		// Broadcasts sent through the activity reach its receiver once the looper runs; the icon
		// is read from index 1 of the relative compound drawables, which is the top one.
		activity.sendBroadcast(new Intent("new"));
		idleFor(0);
		assertEquals(R.drawable.bottom_bar_icon_setting_selector_new,
				shadowOf(setting.getCompoundDrawablesRelative()[1]).getCreatedFromResId());
		activity.sendBroadcast(new Intent("clear"));
		idleFor(0);
		assertEquals(R.drawable.bottom_bar_icon_setting_selector,
				shadowOf(setting.getCompoundDrawablesRelative()[1]).getCreatedFromResId());
		main.pause().stop().destroy();
		// After destroy, no receiver remains for "new", which shows that the screen unregistered
		// it.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("new")).isEmpty());
	}

	@Test
	public void twoBackPressesWithinTwoSecondsExitTheApp() throws Exception {
		// A second registered screen, used to check that the exit also finishes screens other than
		// the main one.
		GuideActivity other = launch(GuideActivity.class, null);
		open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(activity.isFinishing());
		waitForToast(R.string.exit);
		// After more than 2 s the next press only warns again, and the press right after it
		// finishes both screens.
		Thread.sleep(2100);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void historyRowsOpenTheWordAndOneNotInTheDictionaryShowsNoWord() throws Exception {
		open();
		ListView lv = list(R.id.lv_histroy);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent intent = nextStarted(activity);
		assertEquals("10", intent.getStringExtra("id"));
		HistroyWordActivity word = launch(HistroyWordActivity.class, intent);
		assertEquals("资产", ((TextView) word.findViewById(R.id.tv_chinese)).getText().toString());
		// The unzipped data is expected to give id 10 an explanation starting with "A resource"
		// and a first picture.
		assertTrue(((TextView) word.findViewById(R.id.tv_explanation)).getText().toString().startsWith("A resource"));
		assertTrue(((ImageView) word.findViewById(R.id.iv_1)).getDrawable() != null);

		// Row 1 is foo with id 0, so the word screen shows it with the no_word text instead of a
		// database row.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		HistroyWordActivity unknown = launch(HistroyWordActivity.class, nextStarted(activity));
		assertEquals("foo", ((TextView) unknown.findViewById(R.id.tv_english)).getText().toString());
		assertEquals(string(R.string.no_word), ((TextView) unknown.findViewById(R.id.tv_chinese)).getText().toString());
	}

	@Test
	public void deletingAHistoryRowAndACollectedRowKeepsTheOthers() throws Exception {
		// The test expects the collection list in reverse of the stored string: with ,14,10,11,
		// the first row is 11, so deleting row 1 removes 10.
		prefs().edit().putString("data_collection", ",14,10,11,").commit();
		open();
		// Deleting row 1 removes foo, the id 0 entry, and keeps the other two entries in their
		// order.
		deleteInPopup(list(R.id.lv_histroy), 1);
		JSONArray history = new JSONArray(prefs().getString("data_search", null));
		assertEquals(2, history.length());
		assertEquals("10", history.getJSONObject(0).getString("id"));
		assertEquals("Balance sheet", history.getJSONObject(1).getString("english"));

		tab(R.id.tab_rb_d);
		ListView collected = list(R.id.lv);
		assertEquals("11", ((Map<?, ?>) collected.getItemAtPosition(0)).get("id"));
		deleteInPopup(collected, 1);
		assertEquals(",14,11,", prefs().getString("data_collection", null));
		assertEquals(2, collected.getCount());
	}

	@Test
	public void vocabularyGroupsWordsByLetterAndLetterButtonsJumpToTheirGroup() throws Exception {
		open();
		tab(R.id.tab_rb_c);
		ExpandableListView elv = (ExpandableListView) activity.findViewById(R.id.elv);
		// The adapter may not be set right after the click, so the test waits until it is.
		waitFor(() -> elv.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = elv.getExpandableListAdapter();
		// Expects 26 groups, one per letter from A to Z, holding 36 words in all, each starting
		// with its group's letter.
		assertEquals(26, adapter.getGroupCount());
		int words = 0;
		for (int g = 0; g < 26; g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++, words++) {
				String word = ((Map<?, ?>) adapter.getChild(g, c)).get("vocabulary").toString();
				assertEquals(word, (char) ('A' + g), word.charAt(0));
			}
		}
		assertEquals(36, words);

		// The test expects btn_3 to scroll group 2, the C words, to the top of the list.
		activity.findViewById(R.id.btn_3).performClick();
		idleFor(100);
		int groupC = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
		assertEquals(groupC, elv.getFirstVisiblePosition());

		// Flat position groupC + 1 is the first child of group C, and clicking it must open
		// ViewPagerActivity with that word's id.
		elv.performItemClick(null, groupC + 1, 0);
		Intent intent = nextStarted(activity);
		assertEquals(ViewPagerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(((Map<?, ?>) adapter.getChild(2, 0)).get("id"), intent.getStringExtra("id"));
	}

	@Test
	public void theVocabularyTabRebuiltOnTheSameFragmentKeepsItsGroupsAndLetters() throws Exception {
		open();
		tab(R.id.tab_rb_c);
		waitFor(() -> ((ExpandableListView) activity.findViewById(R.id.elv)).getExpandableListAdapter() != null);
		Fragment vocabulary = activity.fragments.get(1);
		// Detaching and attaching the same fragment rebuilds its view; the new list must still get
		// its 26 groups, and the letter jump must still work.
		activity.getSupportFragmentManager().beginTransaction().detach(vocabulary).commit();
		idleFor(0);
		activity.getSupportFragmentManager().beginTransaction().attach(vocabulary).commit();
		idleFor(0);
		ExpandableListView elv = (ExpandableListView) activity.findViewById(R.id.elv);
		waitFor(() -> elv.getExpandableListAdapter() != null);
		assertEquals(26, elv.getExpandableListAdapter().getGroupCount());
		activity.findViewById(R.id.btn_3).performClick();
		idleFor(100);
		assertEquals(elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), elv.getFirstVisiblePosition());
	}

	@Test
	public void aClosedDatabaseOpensAgainOnTheNextQuery() throws Exception {
		// Checks that calling getDB after closeDB gives a working database for the next query.
		DBManager dm = new DBManager();
		dm.getDB();
		dm.closeDB();
		dm.getDB();
		assertEquals("Balance sheet", dm.getWordFromId("1").get("english"));
	}

	@Test
	public void collectedWordOpensInCardActivity() throws Exception {
		prefs().edit().putString("data_collection", ",1,").commit();
		open();
		tab(R.id.tab_rb_d);
		ListView collected = list(R.id.lv);
		collected.performItemClick(collected.getChildAt(0), 0, 0);
		CardActivity card = launch(CardActivity.class, nextStarted(activity));
		assertEquals("Balance sheet", ((TextView) card.findViewById(R.id.tv_english)).getText().toString());
		// The card screen for id 1 is expected to show a second picture in iv_2.
		assertTrue(((ImageView) card.findViewById(R.id.iv_2)).getDrawable() != null);
	}
}
