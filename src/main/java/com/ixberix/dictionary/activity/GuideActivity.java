/*
 * Builds the first-launch guide: a ViewPager with one plain coloured page per entry of
 * PAGE_COLORS, and a start button that opens MainActivity and finishes this screen so Back does
 * not return to the guide.
 */
package com.ixberix.dictionary.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.application.DictionaryApplication;

/**
 * The guide shown after the first launch: a few pages to swipe and a start button that opens the
 * main screen.
 */
public class GuideActivity extends Activity {
	// 引导页的占位颜色
	private static final int[] PAGE_COLORS = { Color.rgb(0x1e, 0x88, 0xe5),
			Color.rgb(0x43, 0xa0, 0x47), Color.rgb(0xfb, 0x8c, 0x00) };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);
		DictionaryApplication.getInstance().addActivity(this);
		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		// Each page is created on demand, and the view itself is returned as the page key. That is
		// why isViewFromObject compares identity and destroyItem casts the key back to remove the
		// view. With three colours the positions run from 0 to 2.
		vp.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGE_COLORS.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(GuideActivity.this);
				page.setBackgroundColor(PAGE_COLORS[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
