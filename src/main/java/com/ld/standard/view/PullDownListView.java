/*
 * Wraps a RefreshView that fills the frame and passes each call straight to it, so refresh and
 * load-more behave as RefreshView's own.
 */
package com.ld.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame around a pull-to-refresh list, mListView, that refreshes and loads more as RefreshView
 * does.
 */
public class PullDownListView extends FrameLayout {

	/**
	 * Adds nothing, so a listener of this type serves the inner list as is.
	 */
	public interface OnRefreshListener extends RefreshView.OnRefreshListener {
	}

	public RefreshView mListView;

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute set is not passed, so XML attributes on this frame never reach the inner
		// list.
		mListView = new RefreshView(context, null);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mListView.setAutoLoadMore(autoLoadMore);
	}

	public void setMore(boolean more) {
		mListView.setHasMore(more);
	}

	public void setRefreshListener(OnRefreshListener listener) {
		mListView.setOnRefreshListener(listener);
	}

	public void onRefreshComplete() {
		mListView.onRefreshComplete();
	}

	public void onLoadMoreComplete() {
		mListView.onLoadMoreComplete();
	}
}
