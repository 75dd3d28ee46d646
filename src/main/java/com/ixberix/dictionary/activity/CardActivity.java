package com.ixberix.dictionary.activity;

import com.ixberix.dictionary.R;

/**
 * Shows one collected word (extra "id") as a card.
 */
public class CardActivity extends HistroyWordActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.card;
	}
}
