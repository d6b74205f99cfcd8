/*
 * Fetches keyword search results from the server a page at a time, shows them in a paging list and
 * reports a tapped row's deal_id to the host activity. onCreateView wires the views and starts
 * loadFirstListView. Each later scroll to the end of the list runs loadMoreListView while
 * paramLoadmore is 1. Both tasks call getDataFromServer in the background, which leaves its rows
 * in mPageItems and the response in json. Their main-thread callbacks then move those rows into
 * mItems and choose which layout is visible. mCurrentPage, json and paramLoadmore are fields
 * written in the background and read on the main thread.
 */
package com.fenlalor.zaplista.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.fenlalor.zaplista.ActivityHome;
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

public class FragmentSearch extends Fragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private PagingListView list;
	private AdapterLocais la;
	private loadMoreListView clista;
	private loadFirstListView clista1;

	private Utils utils;
	private UserFunctions userFunction;
	private int mCurrentPosition = 0;
	/**
	 * Offset sent as the page argument to searchByName. It is 0 for the first request and is
	 * advanced by paramValueItemPerPage before each load-more, giving 0, 7, 14; mPreviousPage
	 * keeps the value to go back to.
	 */
	private int mCurrentPage = 0;
	private int mPreviousPage;
	private OnSearchListSelectedListener mCallback;
	private ArrayList<HashMap<String, String>> mItems;
	// Rows of the page being fetched; they join mItems, the adapter's list, on the main thread.
	private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Page size sent to the server, and the step by which mCurrentPage and mCurrentPosition
	 * advance.
	 */
	public static int paramValueItemPerPage = 7;
	/**
	 * Set to 1 when the last response showed rows remaining past the current offset;
	 * onLoadMoreItems only starts a request while it is 1.
	 */
	private int paramLoadmore = 0;
	private int intLengthData;
	private String mKeyword;
	private String mDealsId[], mTitle[], mImg[], mCategoria[], mAddress[],
			mLikes[];
	private String[] mnLat, mnLon;
	private TextView lblAlert;
	private JSONObject json, jsonCurrency;
	private LinearLayout lytNoResult, lytRetry;
	private ProgressWheel loadlista;
	private Button btnRetry;

	/**
	 * Location and type are read from ActivityHome once, when the fragment is constructed, and
	 * reused for every request.
	 */
	double xLat = ActivityHome.pLatitude();
	double xLon = ActivityHome.pLongitude();
	String tipo = ActivityHome.tipo();
	SwipeRefreshLayout swipeLayout;

	@Override
	public void onRefresh() {
		// Pulling down only stops the spinner; the list is not reloaded.
		swipeLayout.setRefreshing(false);
		swipeLayout.destroyDrawingCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_lista, container, false);

		list = (PagingListView) v.findViewById(R.id.list);
		lytNoResult = (LinearLayout) v.findViewById(R.id.lytNoResult);
		lblAlert = (TextView) v.findViewById(R.id.lblAlert);
		lytRetry = (LinearLayout) v.findViewById(R.id.lytRetry);
		btnRetry = (Button) v.findViewById(R.id.btnRetry);
		loadlista = (ProgressWheel) v.findViewById(R.id.loadlista);

		btnRetry.setOnClickListener(this);

		userFunction = new UserFunctions();
		utils = new Utils(getActivity());

		mItems = new ArrayList<HashMap<String, String>>();
		final Bundle bundle = this.getArguments();
		// The search text comes from the arguments under keywordSeach, so a fragment created
		// without arguments fails here.
		mKeyword = bundle.getString("keywordSeach");

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// A tap on the row whose index equals mCurrentPosition is ignored, and
				// mCurrentPosition moves up by 7 with each response.
				if (mCurrentPosition != position) {
					HashMap<String, String> map = mItems.get(position);

					mCallback.onListSelected(map.get("deal_id"));
					list.setItemChecked(position, true);
				}

			}
		});

		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		// Without a network no request is made and the retry panel is shown; btnRetry later runs
		// the first load.
		if (utils.isNetworkAvailable()) {
			clista1 = new loadFirstListView();
			clista1.execute();
		} else {
			lytNoResult.setVisibility(View.GONE);
			lytRetry.setVisibility(View.VISIBLE);
			lblAlert.setText(R.string.no_connection);
		}

		// More items are assumed until the first response sets paramLoadmore.
		list.setHasMoreItems(true);
		list.setPagingableListener(new PagingListView.Pagingable() {
			@Override
			public void onLoadMoreItems() {
				if (utils.isNetworkAvailable()) {
					// Cleared so that loadMoreListView's onPostExecute sees only this request's
					// response.
					json = null;

					if (paramLoadmore == 1) {
						clista = new loadMoreListView();
						clista.execute();
					} else {
						// No further pages remain, so the paging list is told to stop asking.
						list.onFinishLoading(false, null);
					}
				} else {
					Toast.makeText(getActivity(), R.string.no_connection,
							Toast.LENGTH_SHORT).show();
					// Offline, the user is told, and onFinishLoading gets true, as it does after a
					// failed server response.
					list.onFinishLoading(true, null);
				}
			}
		});

		return v;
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

			// Rows parsed in the background are merged here, on the main thread, before the layout
			// is chosen.
			mItems.addAll(mPageItems);
			mPageItems.clear();
			// isAdded guards getActivity and the views in case the fragment was detached during
			// the request.
			if (isAdded()) {
				if (mItems.size() != 0) {
					lytRetry.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					lytNoResult.setVisibility(View.GONE);

					la = new AdapterLocais(getActivity(), mItems);
					if (list.getAdapter() == null)
						list.setAdapter(la);

				} else if (json != null) {
					lytNoResult.setVisibility(View.VISIBLE);
					lytRetry.setVisibility(View.GONE);
				} else {
					lytNoResult.setVisibility(View.GONE);
					lytRetry.setVisibility(View.VISIBLE);
					lblAlert.setText(R.string.error_server);
				}
			}

			loadlista.setVisibility(View.GONE);
		}
	}

	public interface OnSearchListSelectedListener {
		public void onListSelected(String dealId);
	}

	/**
	 * The host activity must implement OnSearchListSelectedListener, or attaching throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnSearchListSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a running load-more task is cancelled, and its onCancelled then runs in place of
		// onPostExecute.
		if ((clista != null)
				&& (clista.getStatus() == AsyncTask.Status.RUNNING)) {
			clista.cancel(true);
		}
	}

	public void getDataFromServer() {
		try {

			SharedPreferences mSharedPreference = PreferenceManager
					.getDefaultSharedPreferences(list.getContext());
			// Radius, sort choice and city come from the default shared preferences, each 0 when
			// unset.
			int value_radius = mSharedPreference.getInt("Key_RADIUS", 0);
			int value_ordem = mSharedPreference.getInt("KEY_ORDEM", 0);
			int city = mSharedPreference.getInt("city", 0);

			jsonCurrency = userFunction.currency();

			// spaces are sent encoded in the request, then restored
			mKeyword = mKeyword.replace(" ", "%20");

			// KEY_ORDEM picks the sort: 0 by distance ascending, 1 by title ascending, 2 by
			// total_likes descending. Any other value sends no request, so json keeps its earlier
			// value.
			if (value_ordem == 0) {
				json = userFunction.searchByName(mKeyword, mCurrentPage,
						paramValueItemPerPage, xLat, xLon, value_radius,
						"distance", "ASC", city, tipo);
			}
			if (value_ordem == 1) {
				json = userFunction.searchByName(mKeyword, mCurrentPage,
						paramValueItemPerPage, xLat, xLon, value_radius,
						"title", "ASC", city, tipo);
			}
			if (value_ordem == 2) {
				json = userFunction.searchByName(mKeyword, mCurrentPage,
						paramValueItemPerPage, xLat, xLon, value_radius,
						"total_likes", "DESC", city, tipo);
			}
			mKeyword = mKeyword.replace("%20", " ");

			if (json != null) {
				JSONArray dataDealsArray = json
						.getJSONArray("localBySearchName");
				int mCountTotal = Integer.valueOf(json
						.getString("totalData"));
				// Decides whether another page exists. With totalData 20, mCountTotal is 19, which
				// is not below 7, and then 12. At offsets 0 and 7 that is not below the offset, so
				// paramLoadmore is 1; at offset 14 it is 0, after three pages that cover 21 rows.
				// With totalData 5, the first check already stops paging.
				mCountTotal = mCountTotal - 1;

				if (mCountTotal < paramValueItemPerPage) {
					paramLoadmore = 0;
					list.onFinishLoading(false, null);

				}

				mCountTotal = mCountTotal
						- FragmentSearch.paramValueItemPerPage;

				if (mCountTotal < mCurrentPage) {
					paramLoadmore = 0;
				} else {
					paramLoadmore = 1;
				}
				// Each row is copied into a map under the same eight keys. A missing key throws
				// JSONException, which ends the loop and leaves the rows read so far in
				// mPageItems.
				intLengthData = dataDealsArray.length();
				mDealsId = new String[intLengthData];
				mTitle = new String[intLengthData];
				mImg = new String[intLengthData];
				mAddress = new String[intLengthData];
				mCategoria = new String[intLengthData];
				mLikes = new String[intLengthData];
				mnLat = new String[intLengthData];
				mnLon = new String[intLengthData];

				for (int i = 0; i < intLengthData; i++) {

					JSONObject localObject = dataDealsArray.getJSONObject(i);
					final HashMap<String, String> map = new HashMap<String, String>();

					mDealsId[i] = localObject.getString("deal_id");
					mTitle[i] = localObject.getString("title");

					mImg[i] = localObject.getString("image");
					mAddress[i] = localObject.getString("address");
					mCategoria[i] = localObject.getString("category_name");
					mLikes[i] = localObject.getString("total_likes");
					mnLat[i] = localObject.getString("latitude");
					mnLon[i] = localObject.getString("longitude");

					map.put("deal_id", mDealsId[i]);
					map.put("title", mTitle[i]);
					map.put("image", mImg[i]);
					map.put("address", mAddress[i]);
					map.put("category_name", mCategoria[i]);
					map.put("total_likes", mLikes[i]);
					map.put("latitude", mnLat[i]);
					map.put("longitude", mnLon[i]);
					mPageItems.add(map);
				}
				mCurrentPosition = mCurrentPosition
						+ FragmentSearch.paramValueItemPerPage;

			}

			if (jsonCurrency != null) {
				JSONObject objectCurrency = jsonCurrency
						.getJSONArray("currency")
						.getJSONObject(0);
				// The code of the first currency entry, with a leading space, is stored in the
				// static Utils.mCurrency.
				Utils.mCurrency = " "
						+ objectCurrency.getString("code");
			}
		} catch (JSONException e) {
			// Parse errors are only logged, and the caller then works with whatever json and
			// mPageItems hold.
			Log.i("FragmentSearch", "getDataFromServer: " + e);
		}

	}

	private class loadMoreListView extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The offset is advanced before the request so that getDataFromServer asks for the
			// next page; mPreviousPage allows this to be undone.
			mPreviousPage = mCurrentPage;
			mCurrentPage = mCurrentPage
					+ FragmentSearch.paramValueItemPerPage;

			getDataFromServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			mItems.addAll(mPageItems);
			mPageItems.clear();
			if (json != null) {
				// The first visible row is restored after the update so the list keeps its scroll
				// place.
				int currentPosition = list.getFirstVisiblePosition();

				list.setVisibility(View.VISIBLE);
				lytRetry.setVisibility(View.GONE);

				la = new AdapterLocais(getActivity(), mItems);

				if (list.getAdapter() == null) {
					list.setAdapter(la);
				}

				list.setSelectionFromTop(currentPosition, 0);

				list.onFinishLoading(true, mItems);

			} else {
				// On a failed request the offset goes back, so the next scroll to the end asks for
				// the same page again.
				mCurrentPage = mPreviousPage;
				Toast.makeText(getActivity(), R.string.error_server,
						Toast.LENGTH_SHORT).show();
				list.onFinishLoading(true, null);
			}

			loadlista.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// Stopped before the page was shown: fetched rows are kept, an offset advanced without
			// its rows goes back, and the list may ask again.
			mItems.addAll(mPageItems);
			mPageItems.clear();
			// Example: with 14 rows shown and the offset advanced from 7 to 14, none of the new
			// page's rows arrived, so the offset returns to 7.
			if (mItems.size() <= mCurrentPage) {
				mCurrentPage = mPreviousPage;
			}
			list.onFinishLoading(true, mItems);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetry:
			if (utils.isNetworkAvailable()) {
				// json is cleared so that the outcome reflects this attempt; the task started here
				// is not kept in clista1.
				json = null;
				new loadFirstListView().execute();
			} else {
				lytNoResult.setVisibility(View.GONE);
				lytRetry.setVisibility(View.VISIBLE);
				lblAlert.setText(R.string.no_connection);
			}
			break;
		default:
			break;
		}
	}
}
