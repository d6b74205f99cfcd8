/*
 * Pages through the places this device liked. getDataFromServer fetches the page at offset
 * mCurrentPage plus the currency code, and stages the rows in mPageItems. loadFirstListView and
 * loadMoreListView run it in the background and move the rows into mItems on the main thread. The
 * first load chooses between the list, no-result and retry views. Later pages come from
 * PagingListView's load-more callback, gated by the paramLoadmore value each fetch sets. json is
 * cleared before each load so that its null state reports only that fetch.
 */
package com.fenlalor.zaplista.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlalor.zaplista.R;
import com.fenlalor.zaplista.adapters.AdapterLocais;
import com.fenlalor.zaplista.libraries.UserFunctions;
import com.fenlalor.zaplista.loadmore.PagingListView;
import com.fenlalor.zaplista.utils.Utils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The places this device liked, paged, in the style of FragmentSearch; a tap goes to the host's
 * OnSearchListSelectedListener.
 */
public class FragmentFavoritos extends Fragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	// the fields each row of AdapterLocais reads
	private static final String[] CAMPOS = { "deal_id", "title", "image", "address",
			"category_name", "total_likes", "latitude", "longitude" };

	private PagingListView list;
	private Utils utils;
	private UserFunctions userFunction;
	/**
	 * This is the item offset of the last requested page, not a page number; it grows by
	 * valueItemsPerPage for each extra page.
	 */
	private int mCurrentPage = 0;
	private int mPreviousPage;
	/**
	 * Set to 1 when the last fetch found items past the current page and 0 otherwise; the paging
	 * listener reads it.
	 */
	private int paramLoadmore = 0;
	private FragmentSearch.OnSearchListSelectedListener mCallback;
	private ArrayList<HashMap<String, String>> mItems;
	// rows of the page being fetched; they join mItems, the adapter's list, on the main thread
	private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<HashMap<String, String>>();
	private TextView lblAlert;
	private JSONObject json, jsonCurrency;
	private LinearLayout lytNoResult, lytRetry;
	private ProgressWheel loadlista;
	SwipeRefreshLayout swipeLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_lista, container, false);

		list = (PagingListView) v.findViewById(R.id.list);
		lytNoResult = (LinearLayout) v.findViewById(R.id.lytNoResult);
		lblAlert = (TextView) v.findViewById(R.id.lblAlert);
		lytRetry = (LinearLayout) v.findViewById(R.id.lytRetry);
		loadlista = (ProgressWheel) v.findViewById(R.id.loadlista);
		((Button) v.findViewById(R.id.btnRetry)).setOnClickListener(this);

		userFunction = new UserFunctions();
		utils = new Utils(getActivity());
		mItems = new ArrayList<HashMap<String, String>>();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions match mItems because the adapter is built on that list.
				mCallback.onListSelected(mItems.get(position).get("deal_id"));
				list.setItemChecked(position, true);
			}
		});

		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		if (utils.isNetworkAvailable()) {
			new loadFirstListView().execute();
		} else {
			showRetry(R.string.no_connection);
		}

		list.setHasMoreItems(true);
		list.setPagingableListener(new PagingListView.Pagingable() {
			@Override
			public void onLoadMoreItems() {
				if (utils.isNetworkAvailable()) {
					json = null;
					// When the last fetch found no further page, no request is made and the loader
					// is finished with false. When offline, it is finished with true instead.
					if (paramLoadmore == 1) {
						new loadMoreListView().execute();
					} else {
						list.onFinishLoading(false, null);
					}
				} else {
					Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
					list.onFinishLoading(true, null);
				}
			}
		});

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement FragmentSearch.OnSearchListSelectedListener, or this cast throws
		// ClassCastException.
		mCallback = (FragmentSearch.OnSearchListSelectedListener) activity;
	}

	@Override
	public void onRefresh() {
		swipeLayout.setRefreshing(false);
	}

	private void showRetry(int message) {
		lytNoResult.setVisibility(View.GONE);
		lytRetry.setVisibility(View.VISIBLE);
		lblAlert.setText(message);
	}

	public void getDataFromServer() {
		try {
			jsonCurrency = userFunction.currency();
			json = userFunction.favoritosLocais(mCurrentPage);

			if (json != null) {
				JSONArray locais = json.getJSONArray(userFunction.array_favoritos_locais);
				// mCurrentPage is an item offset, as in FragmentSearch
				int mCountTotal = Integer.valueOf(json.getString(userFunction.key_total_data)) - 1;
				if (mCountTotal < userFunction.valueItemsPerPage) {
					list.onFinishLoading(false, null);
				}
				// For example, total_data 25 gives a count of 24. With 10 per page, offsets 0 and
				// 10 set 1, because 14 is not below them, and offset 20 sets 0, so the pages at 0,
				// 10 and 20 are fetched.
				paramLoadmore = mCountTotal - userFunction.valueItemsPerPage < mCurrentPage ? 0 : 1;

				for (int i = 0; i < locais.length(); i++) {
					JSONObject local = locais.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// Each field in CAMPOS is copied as a string. A missing field throws and stops
					// the loop, and the rows staged before it are still shown.
					for (String campo : CAMPOS) {
						map.put(campo, local.getString(campo));
					}
					mPageItems.add(map);
				}
			}

			// Sets the shared Utils.mCurrency to a space followed by the code of the first
			// currency entry.
			if (jsonCurrency != null) {
				Utils.mCurrency = " " + jsonCurrency.getJSONArray(userFunction.array_currency)
						.getJSONObject(0).getString(userFunction.key_currency_code);
			}
		} catch (JSONException e) {
			Log.i("FragmentFavoritos", "getDataFromServer: " + e);
		}
	}

	private class loadFirstListView extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			loadlista.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getDataFromServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Staged rows are moved even when the fragment is no longer added, and the staging
			// list is then emptied for the next fetch.
			mItems.addAll(mPageItems);
			mPageItems.clear();
			if (isAdded()) {
				// Rows show the list. No rows with an answer show the no-result view. No answer
				// shows the retry view with the server error.
				if (mItems.size() != 0) {
					lytRetry.setVisibility(View.GONE);
					lytNoResult.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					if (list.getAdapter() == null) {
						list.setAdapter(new AdapterLocais(getActivity(), mItems));
					}
				} else if (json != null) {
					lytNoResult.setVisibility(View.VISIBLE);
					lytRetry.setVisibility(View.GONE);
				} else {
					showRetry(R.string.error_server);
				}
			}
			loadlista.setVisibility(View.GONE);
		}
	}

	private class loadMoreListView extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The offset moves before the fetch so that getDataFromServer requests the next page.
			mPreviousPage = mCurrentPage;
			mCurrentPage += userFunction.valueItemsPerPage;
			getDataFromServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mItems.addAll(mPageItems);
			mPageItems.clear();
			if (isAdded()) {
				if (json != null) {
					list.onFinishLoading(true, mItems);
				} else {
					// A failed page restores the offset, so the next scroll asks for the same page
					// again.
					mCurrentPage = mPreviousPage;
					Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
					list.onFinishLoading(true, null);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRetry) {
			if (utils.isNetworkAvailable()) {
				// Cleared so that a stale answer from an earlier load cannot hide a failure of
				// this one.
				json = null;
				new loadFirstListView().execute();
			} else {
				showRetry(R.string.no_connection);
			}
		}
	}
}
