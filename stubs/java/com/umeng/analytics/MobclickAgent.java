package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics client library, which no registry here serves. It only keeps the two
 * calls the activities make; nothing is recorded or sent.
 */
public class MobclickAgent {
	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
