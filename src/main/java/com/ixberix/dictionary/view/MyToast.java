/*
 * Shows short custom-layout toasts on the main thread and drops repeats of the same resource or
 * text within two seconds. The static fields are shared by every instance, so the repeat check
 * spans instances. Each show method records the request and posts a runnable, which builds the
 * toast, shows it and stamps the time.
 */
package com.ixberix.dictionary.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberix.dictionary.R;

public class MyToast {
	private Context mContext;
	private final Handler mHandler;
	private static Toast mToastLast;
	private static int mResIdLast;
	private static long mShowTimeLast;
	private static String mTextLast = "";
	private Runnable mRunnable = new Runnable() {
		public void run() {
			mToastLast = Toast.makeText(mContext, mResIdLast, Toast.LENGTH_SHORT);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View customView = inflater.inflate(R.layout.toast, null);
			TextView textView = (TextView) customView.findViewById(R.id.toast_text);
			textView.setText(mResIdLast);
			textView.setTextColor(Color.WHITE);
			mToastLast.setView(customView);
			mToastLast.show();
			mShowTimeLast = System.currentTimeMillis();
		}
	};

	private Runnable mRunnableText = new Runnable() {
		public void run() {
			mToastLast = Toast.makeText(mContext, mTextLast, Toast.LENGTH_SHORT);
			mToastLast.setGravity(Gravity.CENTER, 0, 0);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View customView = inflater.inflate(R.layout.toast, null);
			TextView textView = (TextView) customView.findViewById(R.id.toast_text);
			textView.setText(mTextLast);
			textView.setTextColor(Color.WHITE);
			mToastLast.setView(customView);
			mToastLast.show();
			mShowTimeLast = System.currentTimeMillis();
		}
	};

	public MyToast(Context context) {
		this.mContext = context;
		this.mHandler = new Handler(Looper.getMainLooper());
	}

	public void show(int nResId) {
		// If resource A was shown at time 0, a request for A at 1500 ms is dropped and one at 2100
		// ms shows again, while a different id always passes.
		if ((nResId != mResIdLast) || (System.currentTimeMillis() - mShowTimeLast >= 2000)) {
			if (mToastLast != null) {
				mToastLast.cancel();
				// The cancelled toast's text may be shown again at once.
				mTextLast = "";
			}
			mResIdLast = nResId;
			// Removing before posting keeps at most one pending post of this runnable, so a burst
			// of calls made before the main thread runs yields one toast with the latest id.
			this.mHandler.removeCallbacks(mRunnable);
			this.mHandler.post(mRunnable);
		}
	}

	public void show(String strText) {
		if (!TextUtils.isEmpty(strText)) {
			if ((!strText.equals(mTextLast)) || (System.currentTimeMillis() - mShowTimeLast >= 2000)) {
				mTextLast = strText;
				this.mHandler.removeCallbacks(mRunnableText);
				this.mHandler.post(mRunnableText);
			}
		}
	}
}
