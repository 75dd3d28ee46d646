/*
 * A ProgressDialog whose second constructor also sets the message shown while it waits.
 */
package com.ixberix.dictionary.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待进度框
 */
public class MyWatingDialog extends ProgressDialog {

	public MyWatingDialog(Context context) {
		super(context);
	}

	public MyWatingDialog(Context context, String message) {
		super(context);
		setMessage(message);
	}
}
