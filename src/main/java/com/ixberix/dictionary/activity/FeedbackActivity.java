/*
 * Collects the text the user types and posts it with Webservice.Feedback on a background task
 * while a waiting dialog is shown. The commit button trims the text and calls commit only when
 * something is left. commit shows the dialog; onPostExecute dismisses it, then either toasts
 * success and closes the screen, or toasts the network message and stays open so the user can send
 * again. The pause and resume hooks report the screen to MobclickAgent.
 */
package com.ixberix.dictionary.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.SystemUtil;
import com.ixberix.dictionary.view.MyToast;
import com.ixberix.dictionary.view.MyWatingDialog;
import com.ixberix.dictionary.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

/**
 * Sends the user's report of a problem to the web service.
 */
public class FeedbackActivity extends Activity {
	private EditText feedEditText;
	private MyToast mToastManager;
	private MyWatingDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		// Registered so that DictionaryApplication.exit() finishes this screen together with the
		// others.
		DictionaryApplication.getInstance().addActivity(this);
		mToastManager = new MyToast(this);
		feedEditText = (EditText) findViewById(R.id.feedEditText);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.mBtnFeedBackCommit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = feedEditText.getText().toString().trim();
				// Because the text is trimmed first, text made only of spaces counts as unfilled
				// and is never sent.
				if (content.length() == 0) {
					mToastManager.show(getString(R.string.content_unfilled));
				} else {
					commit(content);
				}
			}
		});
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

	private void commit(final String content) {
		// Shown before the task starts; SystemUtil.dismissProgressDialog closes it once the result
		// arrives.
		mProgressDialog = new MyWatingDialog(this, getString(R.string.uploging));
		mProgressDialog.show();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Webservice.Feedback(content);
			}

			@Override
			protected void onPostExecute(String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);
				// Any non-null result, even an empty string, counts as success; only null leads to
				// the network message.
				if (result != null) {
					mToastManager.show(getString(R.string.feedback_success));
					finish();
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}
}
