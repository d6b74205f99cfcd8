package com.fenlalor.zaplista.loadmore;

import android.widget.BaseAdapter;

/**
 * Base of the adapters shown in a PagingListView. The adapter keeps the list that the fragment
 * grows page by page; PagingListView refreshes it when a page arrives.
 */
public abstract class PagingBaseAdapter<T> extends BaseAdapter {
}
