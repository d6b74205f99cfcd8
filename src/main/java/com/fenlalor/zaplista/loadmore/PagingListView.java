/*
 * Starts paging from scroll events. When the last row comes into view while more items are
 * expected and no load is running, it calls the Pagingable once and sets isLoading.
 * onFinishLoading later clears the flag on the main thread, updates the footer and refreshes the
 * wrapped adapter. hasMoreItems starts false, so setHasMoreItems(true) must be called before any
 * load can start.
 */
package com.fenlalor.zaplista.loadmore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

/**
 * ListView that asks its Pagingable for more items when the last row comes into view, with a
 * loading footer while more items may come.
 */
public class PagingListView extends ListView {

	public interface Pagingable {
		void onLoadMoreItems();
	}

	private boolean isLoading;
	private boolean hasMoreItems;
	private Pagingable pagingableListener;
	private ProgressBar loadinView;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadinView = new ProgressBar(context);
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// the footer counts as a row: the end is reached when it is visible
				if (totalItemCount > 0 && !isLoading && hasMoreItems
						&& pagingableListener != null
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					// Set before the call so that scroll events during the load do not ask again;
					// only onFinishLoading clears it. Example: 7 rows plus the footer give a total
					// of 8, so a first visible row of 5 with 3 visible reaches 8 and fires once.
					isLoading = true;
					pagingableListener.onLoadMoreItems();
				}
			}
		});
	}

	public void setPagingableListener(Pagingable pagingableListener) {
		this.pagingableListener = pagingableListener;
	}

	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		if (hasMoreItems) {
			// Checks for any footer at all, so a second call with true does not add the progress
			// bar twice.
			if (getFooterViewsCount() == 0) {
				addFooterView(loadinView, null, false);
			}
		} else {
			removeFooterView(loadinView);
		}
	}

	/**
	 * Called from the list's tasks, in the background as well as on the main thread. The adapter
	 * already holds newItems (the fragment's grown list), so they are shown, not added again.
	 */
	public void onFinishLoading(final boolean hasMoreItems, final List<?> newItems) {
		// Posting to the main looper keeps the view and adapter changes on the main thread,
		// whatever thread calls this.
		handler.post(new Runnable() {

			@Override
			public void run() {
				isLoading = false;
				setHasMoreItems(hasMoreItems);
				ListAdapter adapter = getAdapter();
				// While a footer is present the ListView wraps the adapter, so the real adapter is
				// unwrapped before it is notified.
				if (adapter instanceof HeaderViewListAdapter) {
					adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				}
				if (newItems != null && adapter instanceof BaseAdapter) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}
		});
	}

}
