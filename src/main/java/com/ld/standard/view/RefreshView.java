/*
 * A header and a footer are added to a ListView. Touches drive the header's pull state and end in
 * refresh(), while scrolling to the end or tapping the footer calls loadMore(). The listener does
 * the work and must end it with onRefreshComplete, onLoadMoreComplete or setHasMore. Until then,
 * refreshing or loadingMore stays set and further requests are ignored. While a refresh runs,
 * load-more is refused. showFooter picks the footer text from loadingMore first, then hasMore,
 * then moreTips.
 */
package com.ld.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.standard.R;

/**
 * A list with a pull-to-refresh header (list position 0, so callers subtract 1 from a clicked
 * position) and a load-more footer. Pulling the top down past the header's height refreshes;
 * reaching the end, or tapping the footer, loads more while there is more.
 */
public class RefreshView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TextView headerTV;
	private final TextView footerTV;
	private final View footer;
	private OnRefreshListener listener;
	private boolean hasMore = true;
	private boolean autoLoadMore = true;
	private boolean refreshing, loadingMore, pulled;
	private String moreTips;
	/**
	 * A value of -1 means the current gesture began with the header scrolled away. Any value of 0
	 * or more marks a possible pull.
	 */
	private float downY = -1;

	public RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.refresh_pull_header, this, false);
		headerTV = (TextView) header.findViewById(R.id.head_tv_title);
		headerTV.setVisibility(View.GONE);
		// The header is added as a non-selectable item, so it shifts every data position by one.
		addHeaderView(header, null, false);
		footer = LayoutInflater.from(context).inflate(R.layout.refresh_pull_footer, this, false);
		footerTV = (TextView) footer.findViewById(R.id.footer_tv_title);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// The footer is not selectable as a list item, so only its own click listener reacts to
		// taps.
		addFooterView(footer, null, false);
		moreTips = context.getString(R.string.pull_loading_no);
		setOnScrollListener(this);
		showFooter();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		this.autoLoadMore = autoLoadMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		// Also clears loadingMore, so it can end a load-more in place of onLoadMoreComplete.
		loadingMore = false;
		showFooter();
	}

	public boolean hasMore() {
		return hasMore;
	}

	/** The footer's text when there is no more. */
	public void setMoreTips(String moreTips) {
		this.moreTips = moreTips;
		showFooter();
	}

	public void setMoreVisibility(int visibility) {
		footer.setVisibility(visibility);
	}

	public void onRefreshComplete() {
		// Clears loadingMore as well, because a refresh replaces whatever page was loading.
		refreshing = false;
		loadingMore = false;
		headerTV.setVisibility(View.GONE);
		showFooter();
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		showFooter();
	}

	/** Starts a refresh as a pull would. */
	public void refresh() {
		if (refreshing || listener == null) {
			return;
		}
		refreshing = true;
		headerTV.setText(R.string.pull_loading);
		headerTV.setVisibility(View.VISIBLE);
		listener.onRefresh();
	}

	/** Asks for the next page while there is more and nothing is loading. */
	public void loadMore() {
		// These guards make repeated calls from onScroll and footer taps harmless while a request
		// is under way.
		if (!hasMore || loadingMore || refreshing || listener == null) {
			return;
		}
		loadingMore = true;
		showFooter();
		listener.onLoadMore();
	}

	private void showFooter() {
		footerTV.setText(loadingMore ? getContext().getString(R.string.pull_loading_more)
				: hasMore ? getContext().getString(R.string.pull_drop_dowm) : moreTips);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press while position 0, the header, is visible can start a pull.
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && !refreshing) {
				// The pull counts once the finger has travelled further than the header height. If
				// that height were 60 px, a press at 100 moved to 170 (70 px) counts, but one
				// moved to 150 (50 px) does not.
				pulled = ev.getY() - downY > getResources().getDimension(R.dimen.pull_header_height);
				headerTV.setText(pulled ? R.string.pull_release_update : R.string.pull_drop_dowm);
				headerTV.setVisibility(ev.getY() > downY ? View.VISIBLE : View.GONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel is treated like release, so a passed threshold still refreshes. Otherwise the
			// header hides unless a refresh already shows it.
			if (pulled) {
				refresh();
			} else if (!refreshing) {
				headerTV.setVisibility(View.GONE);
			}
			downY = -1;
			pulled = false;
			break;
		}
		// Every event still goes to ListView, so scrolling works during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The total count includes the header and footer, so more than 2 means at least one data
		// row. With header, one row and footer (3 items), seeing the last item triggers loadMore.
		if (autoLoadMore && totalItemCount > 2 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
	}
}
