/*
 * Builds the main screen: a bottom RadioGroup wired through FragmentTabAdapter to four fragments
 * shown in the tab_content container. onCreate opens the database through DBManager, starts an
 * update check, and registers one receiver for the "new" and "clear" broadcasts before the views
 * are built. That receiver swaps the icon of the tab_rb_e button, and onDestroy unregisters it.
 * The back key is handled here: a first press shows a toast, and a second press within two seconds
 * finishes the activity, closes the database and calls the application's exit.
 */
package com.ixberix.dictionary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.fragment.CollectionFragment;
import com.ixberix.dictionary.fragment.FragmentTabAdapter;
import com.ixberix.dictionary.fragment.FragmentTabAdapter.OnRgsExtraCheckedChangedListener;
import com.ixberix.dictionary.fragment.SettingFragment;
import com.ixberix.dictionary.fragment.TranslateFragment;
import com.ixberix.dictionary.fragment.VocabularyFragment;
import com.ixberix.dictionary.util.DBManager;
import com.ixberix.dictionary.util.UpdateManager;
import com.ixberix.dictionary.view.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

	/**
	 * Filled in initViews in the order translate, vocabulary, collection, settings, and passed to
	 * FragmentTabAdapter in that order together with the bottom RadioGroup and the tab_content
	 * container.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>(); // Fragment集合
	private RadioGroup tabViews; // tab选项卡
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always falls into the toast branch, since the current time is far past 2000 ms.
	 */
	private long exitTime = 0; // 退出时间
	private MyToast mToastManager; // 吐司
	private DBManager dm; // 数据库管理工具
	private UpdateManager um; // 更新管理工具

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去除导航条
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		DictionaryApplication.getInstance().addActivity(this);

		// 数据库管理
		dm = new DBManager();
		dm.getDB();

		// 获取程序版本信息
		um = new UpdateManager(this);
		um.checkUpdateVersion(false);

		// 广播接收者
		IntentFilter mFilter = new IntentFilter("new");
		// The same receiver object is registered for both actions, and the single
		// unregisterReceiver call in onDestroy pairs with these registrations.
		registerReceiver(receiver, mFilter);
		IntentFilter mFilter1 = new IntentFilter("clear");
		registerReceiver(receiver, mFilter1);

		initViews();
	}

	private void initViews() {
		mToastManager = new MyToast(this);

		// 主界面下边的Tab管理
		tabViews = (RadioGroup) findViewById(R.id.lv_bar_bottom);
		fragments.add(new TranslateFragment());
		fragments.add(new VocabularyFragment());
		fragments.add(new CollectionFragment());
		fragments.add(new SettingFragment());
		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, tabViews);
		tabAdapter.setOnRgsExtraCheckedChangedListener(new OnRgsExtraCheckedChangedListener() {

			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {

			}
		});

	}

	@Override
	protected void onPause() {
		// Session pause and resume are reported to the Umeng analytics agent around the framework
		// calls.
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
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at t=0 shows the toast and stores 0; a press at t=1500 gives 1500,
			// which is not over 2000, so the app exits; a press at t=2500 instead shows the toast
			// again and restarts the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				mToastManager.show(getString(R.string.exit));
				exitTime = System.currentTimeMillis();
			} else {
				// The database is closed only on this double-press path, after finish is requested
				// and before the application-wide exit.
				finish();
				dm.closeDB();
				DictionaryApplication.getInstance().exit();
			}
			// Returning true on both branches consumes the back key, so the default handling does
			// not close the activity on the first press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 广播接收者 **/
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("new".equals(action)) {
				RadioButton mButton = (RadioButton) findViewById(R.id.tab_rb_e);
				Drawable top = getResources().getDrawable(R.drawable.bottom_bar_icon_setting_selector_new);
				mButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, top, null, null);
			} else if ("clear".equals(action)) {
				RadioButton mButton = (RadioButton) findViewById(R.id.tab_rb_e);
				Drawable top = getResources().getDrawable(R.drawable.bottom_bar_icon_setting_selector);
				mButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, top, null, null);
			}
		}
	};

}
