package com.ixberix.dictionary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that always holds a header row (for pull to refresh) and a footer row (for pull to
 * load more), each shown only while enabled. Because of the header, item positions start at 1.
 */
public class XListView extends ListView {
	private View mHeaderView;
	private View mFooterView;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderView = new View(context);
		addHeaderView(mHeaderView);
		mFooterView = new View(context);
		addFooterView(mFooterView);
	}

	public void setPullRefreshEnable(boolean enable) {
		mHeaderView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}
}
