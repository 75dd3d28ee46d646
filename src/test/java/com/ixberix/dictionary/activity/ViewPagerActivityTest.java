/*
 * Opens ViewPagerActivity at the word with id "1" and pages through the vocabulary. Each step
 * checks the shown page's English word, its two images and its collect star, which writes the
 * "data_collection" preference. swipe jumps without animation, and page settles the pager and
 * picks out the visible child.
 */
package com.ixberix.dictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixberix.dictionary.AppSupport;
import com.ixberix.dictionary.R;

import org.junit.Test;

public class ViewPagerActivityTest extends AppSupport {
	private ViewPager vp;

	/** The page the pager shows now: the child at its scroll position. */
	private View page() {
		// Idle time lets the page change and layout finish before the scroll position is read.
		idleFor(100);
		for (int i = 0; i < vp.getChildCount(); i++) {
			// The pager also keeps neighbouring pages as children, so the visible one is the child
			// whose left edge equals the current scroll offset.
			if (vp.getChildAt(i).getLeft() == vp.getScrollX()) {
				return vp.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	private String english() {
		return ((TextView) page().findViewById(R.id.tv_english)).getText().toString();
	}

	private void swipe(int pages) {
		// Passing false jumps without a smooth scroll, so the position changes at once.
		// setCurrentItem clamps a target past either end to that end.
		vp.setCurrentItem(vp.getCurrentItem() + pages, false);
	}

	@Test
	public void swipingStepsThroughTheWordsInVocabularyOrder() throws Exception {
		installData();
		ViewPagerActivity activity = launch(ViewPagerActivity.class, new Intent().putExtra("id", "1"));
		vp = (ViewPager) activity.findViewById(R.id.vp);
		assertEquals("Balance sheet", english());
		assertNotNull(SearchActivityTest.bitmap(page().findViewById(R.id.iv_1)));
		assertNotNull(SearchActivityTest.bitmap(page().findViewById(R.id.iv_2)));
		swipe(1);
		assertEquals("Bond", english());
		page().findViewById(R.id.iv_collect).performClick();
		// Starring "Bond", whose id is 35, stores ",35,".
		assertEquals(",35,", prefs().getString("data_collection", null));
		swipe(-1);
		assertEquals("Balance sheet", english());
		swipe(-1);
		assertEquals("Asset", english());
		for (int i = 0; i < 5; i++) {
			swipe(1);
		}
		// Five steps forward from "Asset" land on "Cash flow", whose page has an iv_1 image but no
		// iv_2 image.
		assertEquals("Cash flow", english());
		assertNotNull(SearchActivityTest.bitmap(page().findViewById(R.id.iv_1)));
		assertNull(SearchActivityTest.bitmap(page().findViewById(R.id.iv_2)));
		// eight back to the first word, one more stays there
		for (int i = 0; i < 9; i++) {
			swipe(-1);
		}
		assertEquals("Accounts payable", english());
	}
}
