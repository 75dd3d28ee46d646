/*
 * Checks the guide screen from its first page through to the main screen.
 */
package com.ixberix.dictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.ixberix.dictionary.AppSupport;
import com.ixberix.dictionary.R;

import org.junit.Test;

public class GuideActivityTest extends AppSupport {

	@Test
	public void pagesSwipeAndTheStartButtonOpensMain() throws Exception {
		GuideActivity activity = launch(GuideActivity.class, null);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// getCount() - 1 is the last page, which is 2 with three colours; the start button must
		// then start MainActivity and finish the guide.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(2, pager.getCurrentItem());
		activity.findViewById(R.id.btn_start).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
