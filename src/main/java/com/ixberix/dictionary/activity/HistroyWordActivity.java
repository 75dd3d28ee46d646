/*
 * Fills a word screen from the extras of its intent: the id selects a row from the dictionary
 * database, and that row's english, chinese, explain and pic values go into the text views and up
 * to two image views. Subclasses reuse all of this and only swap the layout through getLayoutId,
 * which onCreate calls before any view lookup. Pictures are loaded by BitmapUtil, which keeps them
 * until onDestroy recycles them.
 */
package com.ixberix.dictionary.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.BitmapUtil;
import com.ixberix.dictionary.util.DBManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Shows one word of the search history (extras "id" and "english"). Id "0" is a word that is not
 * in the dictionary: only its english is shown, with the no_word text.
 */
public class HistroyWordActivity extends Activity {
	private BitmapUtil bu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		DictionaryApplication.getInstance().addActivity(this);
		bu = new BitmapUtil(this);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_english = (TextView) findViewById(R.id.tv_english);
		TextView tv_chinese = (TextView) findViewById(R.id.tv_chinese);
		String id = getIntent().getStringExtra("id");
		// Returns before the database manager is created, so no query runs for an id of 0.
		if (id.equals("0")) {
			tv_english.setText(getIntent().getStringExtra("english"));
			tv_chinese.setText(R.string.no_word);
			return;
		}
		DBManager dm = new DBManager();
		dm.getDB();
		HashMap<String, Object> map = dm.getWordFromId(id);
		tv_english.setText(map.get("english").toString());
		tv_chinese.setText(map.get("chinese").toString());
		((TextView) findViewById(R.id.tv_explanation)).setText(map.get("explain").toString());
		// pic holds "", one file name, or two split by a comma
		String[] pics = map.get("pic").toString().split(",");
		// Example: pic "a.png,b.png" fills both views, while "a.png" fills only iv_1. A third name
		// would be ignored because of the i < ivs.length bound.
		ImageView[] ivs = { (ImageView) findViewById(R.id.iv_1), (ImageView) findViewById(R.id.iv_2) };
		for (int i = 0; i < pics.length && i < ivs.length; i++) {
			// Empty names, which come from an empty pic value or a trailing comma, are skipped so
			// no load is tried for the bare "pic/" path.
			if (pics[i].trim().length() != 0) {
				ivs[i].setImageBitmap(bu.getBitmap("pic/" + pics[i].trim()));
			}
		}
	}

	protected int getLayoutId() {
		return R.layout.histroyword;
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Recycles every picture this screen loaded, so the image views must not draw them after
		// this point.
		bu.destoryAll();
		super.onDestroy();
	}
}
