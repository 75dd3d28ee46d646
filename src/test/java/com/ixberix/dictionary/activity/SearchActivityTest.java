/*
 * Drives the search screen under Robolectric. Before each test, open calls installData, launches
 * SearchActivity and keeps the activity, its search box and its list in fields that every helper
 * and test reads. Tests type into the box, or type and then fire the search editor action. They
 * check the match list and its highlight, the word panel and the no-result panel, and the history
 * and collection strings the screen leaves in the shared preferences.
 */
package com.ixberix.dictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixberix.dictionary.AppSupport;
import com.ixberix.dictionary.R;
import com.ixberix.dictionary.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class SearchActivityTest extends AppSupport {
	private SearchActivity activity;
	private EditText et;
	private XListView lv;

	@Before
	public void open() throws Exception {
		installData();
		// installData runs first, so the activity launches with the word data already in place;
		// the views are looked up only after launch, when the layout exists.
		activity = launch(SearchActivity.class, null);
		et = (EditText) activity.findViewById(R.id.et_search);
		lv = (XListView) activity.findViewById(R.id.lv);
	}

	private ListAdapter matches() {
		// The list is wrapped in a HeaderViewListAdapter, whose getCount would also count header
		// and footer views, so the tests count and read the inner adapter of matches instead. The
		// cast throws if the list has no such wrapper.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** Text of a view on the shown word's panels, not on the list rows that share its ids. */
	private String text(int id) {
		// The word panel and the list rows use the same view ids, so a lookup on the whole
		// activity could return a row's view. Scoping the lookup avoids that: tv_search is read
		// from ll_2, the no-result panel, and any other id from ll_1, the word panel.
		View panel = activity.findViewById(id == R.id.tv_search ? R.id.ll_2 : R.id.ll_1);
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	static Bitmap bitmap(View image) {
		// Static and package-visible so ViewPagerActivityTest can reuse it. The casts need an
		// ImageView holding a BitmapDrawable; the result is null when that drawable holds no
		// bitmap, which the tests use to mean a word without an image.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	private void search(String word) {
		// Setting the text alone already refreshes the matches; the editor action then submits the
		// word as a full search.
		et.setText(word);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void typingListsMatchesInEitherLanguageHighlightedAndEmptyTextClears() {
		// Typing a Chinese term lists matches without any search action, and the wrapped adapter's
		// items are maps whose "english" values come out in the order asserted.
		et.setText("资产");
		List<Object> english = new ArrayList<Object>();
		for (int i = 0; i < matches().getCount(); i++) {
			english.add(((Map<?, ?>) matches().getItem(i)).get("english"));
		}
		assertEquals(List.of("Asset", "Balance sheet", "Fixed asset", "Return on equity"), english);

		et.setText("SHEET");
		// Robolectric lays out no rows until populateItems runs; without it getChildAt returns
		// null.
		shadowOf(lv).populateItems();
		TextView row = (TextView) lv.getChildAt(1).findViewById(R.id.tv_english);
		Spanned shown = (Spanned) row.getText();
		ForegroundColorSpan span = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		// Typing "SHEET" highlights "sheet" inside "Balance sheet": "Balance " is 8 characters, so
		// the span runs from 8 to 13. The match ignores case, and the row keeps its own
		// capitalisation.
		assertEquals(8, shown.getSpanStart(span));
		assertEquals(13, shown.getSpanEnd(span));

		et.setText("");
		// Emptying the box clears the list instead of listing every word.
		assertEquals(0, matches().getCount());
	}

	@Test
	public void tappingAMatchShowsThatWord() {
		et.setText("asset");
		shadowOf(lv).populateItems();
		View row = null;
		for (int i = 0; i < lv.getChildCount(); i++) {
			// The null check skips children that have no tv_english view. The loop keeps the last
			// row showing "Fixed asset".
			TextView english = (TextView) lv.getChildAt(i).findViewById(R.id.tv_english);
			if (english != null && english.getText().toString().equals("Fixed asset")) {
				row = lv.getChildAt(i);
			}
		}
		// getPositionForView gives the row's adapter position, counting any header, which is what
		// performItemClick expects.
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_1).getVisibility());
		assertEquals("Fixed asset", text(R.id.tv_english));
		assertEquals("固定资产", text(R.id.tv_chinese));
	}

	@Test
	public void searchActionShowsAKnownWordOrTheNoResultPanel() {
		search("Balance sheet");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_1).getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
		assertEquals("资产负债表", text(R.id.tv_chinese));
		assertEquals("A financial statement showing assets, liabilities and equity at a point in time. "
				+ "反映企业在某一特定日期财务状况的报表。", text(R.id.tv_explanation));
		// This word's entry has an image, so iv_2 holds a bitmap; for "Goodwill" the same view is
		// left without one.
		assertNotNull(bitmap(activity.findViewById(R.id.iv_2)));

		search("Goodwill");
		assertNull(bitmap(activity.findViewById(R.id.iv_2)));

		search("nobody's word");
		// An unknown word hides the word panel and shows ll_2, which echoes the typed text
		// unchanged, apostrophe included.
		assertEquals(View.GONE, activity.findViewById(R.id.ll_1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_2).getVisibility());
		assertEquals("nobody's word", text(R.id.tv_search));
	}

	@Test
	public void historyKeepsTheNewestFirstWithoutRepeatsAndAtMostTen() throws Exception {
		String[] words = { "Asset", "Bond", "Capital", "Debit", "Expense", "Goodwill", "Inventory",
				"Liability", "Overhead", "Revenue", "Solvency" };
		for (String word : words) {
			search(word);
		}
		search("Capital");
		search("unknown");
		search("unknown");
		JSONArray history = new JSONArray(prefs().getString("data_search", null));
		assertEquals(10, history.length());
		assertEquals("0", history.getJSONObject(0).getString("id"));
		assertEquals(string(R.string.no_word), history.getJSONObject(0).getString("chinese"));
		assertEquals("Capital", history.getJSONObject(1).getString("english"));
		assertEquals("Solvency", history.getJSONObject(2).getString("english"));
		assertEquals("Debit", history.getJSONObject(9).getString("english"));
	}

	@Test
	public void theStarAddsAndRemovesTheWordFromTheCollection() {
		search("Goodwill");
		ImageView star = (ImageView) activity.findViewById(R.id.iv_collect);
		star.performClick();
		// The collection is a comma-delimited list of word ids: starring "Goodwill", whose id is
		// 30, gives ",30,", and unstarring it leaves ",". The star's background switches to
		// title_star_selected while the word is collected.
		assertEquals(",30,", prefs().getString("data_collection", null));
		assertEquals(R.drawable.title_star_selected, shadowOf(star.getBackground()).getCreatedFromResId());
		star.performClick();
		assertEquals(",", prefs().getString("data_collection", null));
	}
}
