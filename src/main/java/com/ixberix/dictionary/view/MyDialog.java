/*
 * Shows a confirm dialog built from the dialog layout, with an OK button that runs an optional
 * callback and then dismisses, and a cancel button that only dismisses. The seven-argument
 * constructor stores the button texts, the title and the cancel visibility, and onCreate applies
 * them when the dialog is first shown, so they must be set before then.
 */
package com.ixberix.dictionary.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixberix.dictionary.R;

public class MyDialog extends Dialog {
	/**
	 * Public, but null until onCreate has run.
	 */
	public Button dialog_button_cancel;
	private Button dialog_button_ok;
	private OnConfirmClickListener onConfirmClickListener;
	boolean isShowCancelBtn;
	private TextView mTvTitle;

	/**
	 * With this constructor the title is set to null, the buttons keep their layout texts, there
	 * is no listener, and the cancel button is hidden because isShowCancelBtn stays false.
	 */
	public MyDialog(Context context) {
		super(context);
	}

	public MyDialog(Context context, int theme, OnConfirmClickListener onListener, String okStr, String cancleStr, String title, boolean isShowCancelBtn) {
		super(context, theme);
		onConfirmClickListener = onListener;
		this.cancleStr = cancleStr;
		this.title = title;
		this.okStr = okStr;
		this.isShowCancelBtn = isShowCancelBtn;
	}

	/**
	 * 取消监听事件
	 */
	private View.OnClickListener cancleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyDialog.this.dismiss();
		}
	};

	/**
	 * 事件确认监听器
	 */
	public interface OnConfirmClickListener {
		void confirm();
	}

	/**
	 * 事件成功监听事件
	 */
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener, if any, runs before the dialog closes, so it still sees the dialog showing.
			if (onConfirmClickListener != null) {
				onConfirmClickListener.confirm();
			}
			MyDialog.this.dismiss();
		}
	};
	private String cancleStr;
	private String title;
	private String okStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		/**
		 * 确认按钮
		 */
		dialog_button_ok = (Button) findViewById(R.id.dialog_button_ok);
		dialog_button_ok.setOnClickListener(confirmClickListener);
		if (okStr != null) {
			dialog_button_ok.setText(okStr);
		}
		/**
		 * 取消按钮
		 */
		dialog_button_cancel = (Button) findViewById(R.id.dialog_button_cancel);
		dialog_button_cancel.setOnClickListener(cancleClickListener);
		mTvTitle = (TextView) findViewById(R.id.mTvTitleDia);
		// Only the title view is null-checked, so the layout must supply both button ids or the
		// calls above throw a NullPointerException.
		if (mTvTitle != null) {
			mTvTitle.setText(title);
		}
		if (cancleStr != null) {
			dialog_button_cancel.setText(cancleStr);
		}
		if (!isShowCancelBtn) {
			dialog_button_cancel.setVisibility(View.GONE);
		}
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag); // 点返回按钮
	}
}
