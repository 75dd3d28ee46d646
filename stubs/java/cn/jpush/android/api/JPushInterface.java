package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service's client library, which no registry here serves. It only keeps
 * the two calls the activities make; there is no push service behind it.
 */
public class JPushInterface {
	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
