/*
 * Two static helpers. One closes a waiting dialog only when it exists and is showing, so callers
 * may pass null or a dialog that is already closed. The other maps the active network to -1, 1 or
 * 2.
 */
package com.ixberix.dictionary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixberix.dictionary.view.MyWatingDialog;

/**
 * 系统工具
 */
public class SystemUtil {

	/** 关闭进度框 */
	public static void dismissProgressDialog(MyWatingDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 获取当前的网络状态
	 * @return -1 没有网络, 1 WIFI网络, 2 移动网络
	 */
	public static int getAPNType(Context context) {
		int netType = -1;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return netType;
		}
		// A connected network of any other type keeps -1.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			netType = 1;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			netType = 2;
		}
		return netType;
	}
}
