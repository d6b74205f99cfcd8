/*
 * Shows a scrolling list of offers from category "2" near the location held by ActivityHome,
 * fetched one page at a time. The first page is loaded by loadFirstListView the first time the
 * fragment becomes visible; later pages are loaded by loadMoreListView when the PagingListView
 * footer asks for more and paramLoadmore is 1. Both tasks call getDataFromServer on a background
 * thread, which fills mPageItems, json and paramLoadmore; their main-thread callbacks then move
 * the rows into mItems and update the views. Tapping a row sends its oferta_id to the host
 * activity through OnDataListSelectedListener.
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
import com.fenlalor.zaplista.adapters.AdapterOfertas;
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
 * The host activity must implement OnDataListSelectedListener, or onAttach throws.
 */
public class FragmentOfertasCat2 extends Fragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private UserFunctions userFunction;
	private Utils utils;

	/**
	 * Page size and the step added to mCurrentPage for each extra page; it is static, so every
	 * instance shares it.
	 */
	public static int paramValueItemPerPage = 7;
	/**
	 * Set by getDataFromServer to 1 when the server reports rows beyond the current offset;
	 * onLoadMoreItems starts a fetch only when it is 1.
	 */
	private int paramLoadmore = 0;
	/**
	 * Row offset sent to the server, starting at 0 and growing by paramValueItemPerPage with each
	 * extra page.
	 */
	private int mCurrentPage = 0;
	/**
	 * Offset before the last advance, restored when a page fails or is cancelled before its rows
	 * arrive.
	 */
	private int mPreviousPage;
	/**
	 * These arrays hold only the latest page and are reallocated on every fetch.
	 */
	private String[] mOfertaId;
	private String[] mTitle;
	private String[] mLocal;
	private String[] mDateEnd;
	private String[] mAfterDiscValue;
	private String[] mStartValue;
	private String[] mImg;
	private String[] mnLat;
	private String[] mnLon;

	private AdapterOfertas la;
	SwipeRefreshLayout swipeLayout;
	/**
	 * Makes setUserVisibleHint start the first load only once per instance.
	 */
	boolean _areOfertasLoaded = false;

	// Parametros Ubicacion
	double xLat = ActivityHome.pLatitude();
	/**
	 * Location and type are read once, when the fragment object is created, not on each request.
	 */
	double xLon = ActivityHome.pLongitude();
	String tipo = ActivityHome.tipo();

	/**
	 * Last response; null after a failed request, which is what the callbacks check to choose the
	 * error display. It is cleared before each new request.
	 */
	private JSONObject json;
	private JSONObject jsonCurrency;
	private loadMoreListView clista;
	private PagingListView listx;
	private int intLengthData;

	// ArrayList
	private ArrayList<HashMap<String, String>> mItems;
	// Rows of the page being fetched; they join mItems, the adapter's list, on the main thread.
	private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<HashMap<String, String>>();

	private LinearLayout lytNoResult, lytRetry;
	private TextView lblAlert;
	private Button btnRetry;
	private ProgressWheel loadlista;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !_areOfertasLoaded) {
			AsyncTask<Void, Void, Void> execute = new loadFirstListView()
					.execute((Void[]) null);
			if (execute.equals(AsyncTask.Status.PENDING)) {
				new loadFirstListView().execute((Void[]) null);
			}
			_areOfertasLoaded = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_lista, container, false);

		// ListView and Text for the Empty List
		listx = (PagingListView) v.findViewById(R.id.list);
		lytNoResult = (LinearLayout) v.findViewById(R.id.lytNoResult);
		lblAlert = (TextView) v.findViewById(R.id.lblAlert);
		lytRetry = (LinearLayout) v.findViewById(R.id.lytRetry);
		btnRetry = (Button) v.findViewById(R.id.btnRetry);
		loadlista = (ProgressWheel) v.findViewById(R.id.loadlista);
		btnRetry.setOnClickListener(this);

		userFunction = new UserFunctions();
		utils = new Utils(getActivity());
		mItems = new ArrayList<HashMap<String, String>>();

		swipeLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		// Only the retry panel is shown here; the first load still starts when the fragment
		// becomes visible.
		if (!utils.isNetworkAvailable()) {
			lytNoResult.setVisibility(View.GONE);
			lytRetry.setVisibility(View.VISIBLE);
			lblAlert.setText(R.string.no_connection);
		}

		// Notify the container activity on selecting a single List Item
		listx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes mItems directly, the same list the adapter is built from.
				HashMap<String, String> map = mItems.get(position);

				// getting values from selected ListItem
				mCallback.onListSelected(map.get("oferta_id"));
				listx.setItemChecked(position, true);
			}

		});

		listx.setHasMoreItems(true);
		listx.setPagingableListener(new PagingListView.Pagingable() {

			@Override
			public void onLoadMoreItems() {

				if (utils.isNetworkAvailable()) {

					json = null;
					// paramLoadmore reflects the response to the previous request.
					if (paramLoadmore == 1) {
						clista = new loadMoreListView();
						clista.execute();
					} else {
						// No more rows on the server, so the footer is closed without new items.
						listx.onFinishLoading(false, null);
					}

				} else {
					// No Internet Connection
					Toast.makeText(getActivity(), R.string.no_connection,
							Toast.LENGTH_SHORT).show();
					// Passing true keeps paging enabled, so the list can ask again once the
					// network returns.
					listx.onFinishLoading(true, null);
				}
			}

		});

		return v;
	}

	/* OnDataListSelectedListener to Communicate Fragment */
	public interface OnDataListSelectedListener {
		public void onListSelected(String string);

	}

	private OnDataListSelectedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnDataListSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stoping Async When moving to another activity
		if (clista != null) {
			// cancel(true) may interrupt the request; onCancelled then runs instead of
			// onPostExecute.
			if (clista.getStatus() == AsyncTask.Status.RUNNING) {
				clista.cancel(true);
			}
		}
	}

	/**
	 * On Refresh Listener for Swipe refresh Btn
	 */
	@Override
	public void onRefresh() {
		swipeLayout.setRefreshing(false);

		swipeLayout.destroyDrawingCache();

	}

	/**
	 * Runs on a background thread and makes two requests, one for the currency and one for the
	 * page at mCurrentPage. A JSONException stops parsing, but rows already put in mPageItems stay
	 * and are shown.
	 */
	public void getDataFromServer() {

		try {
			// Getting JSON from URL
			jsonCurrency = userFunction.currency();

			SharedPreferences mSharedPreference = PreferenceManager
					.getDefaultSharedPreferences(listx.getContext());
			// Both settings default to 0 when they were never saved.
			int value_radius = mSharedPreference.getInt("Key_RADIUS", 0);
			int city = mSharedPreference.getInt("city", 0);
			String ids = "2"; // ID Categoria

			json = userFunction.cat_ofertas(mCurrentPage, xLat, xLon,
					value_radius, city, tipo, ids);

			if (json != null) {
				JSONArray dataCatOfertasArray = json
						.getJSONArray("cat_ofertas");
				// Example with totalData 20 and a page size of 7: the count becomes 19, then 12.
				// Offsets 0 and 7 give paramLoadmore 1, and offset 14 gives 0, so three pages
				// load. With totalData 5 the count is 4, under a page, so the footer closes here.
				int mCountTotal = Integer.valueOf(json
						.getString("totalData"));
				mCountTotal = mCountTotal - 1;
				// If less than a page remains, the footer is closed at once.
				if (mCountTotal < paramValueItemPerPage) {
					paramLoadmore = 0;
					listx.onFinishLoading(false, null);
				}

				mCountTotal = mCountTotal - paramValueItemPerPage;
				if (mCountTotal < mCurrentPage) {
					paramLoadmore = 0;
				} else {
					paramLoadmore = 1;
				}

				// All nine arrays get the length of the current page, even when it is shorter than
				// a full page.
				intLengthData = dataCatOfertasArray.length();
				mOfertaId = new String[intLengthData];
				mTitle = new String[intLengthData];
				mLocal = new String[intLengthData];
				mDateEnd = new String[intLengthData];
				mAfterDiscValue = new String[intLengthData];
				mStartValue = new String[intLengthData];
				mImg = new String[intLengthData];
				mnLat = new String[intLengthData];
				mnLon = new String[intLengthData];

				for (int i = 0; i < intLengthData; i++) {
					JSONObject ofertasObject = dataCatOfertasArray
							.getJSONObject(i);

					// Storing JSON values to Array
					HashMap<String, String> map = new HashMap<String, String>();
					mOfertaId[i] = ofertasObject
							.getString("oferta_id");
					mTitle[i] = ofertasObject.getString("title_of");
					mLocal[i] = ofertasObject.getString("company_of");
					mDateEnd[i] = ofertasObject
							.getString("end_date_of");
					mAfterDiscValue[i] = ofertasObject
							.getString("after_discount_value_of");
					mStartValue[i] = ofertasObject
							.getString("start_value_of");
					mImg[i] = ofertasObject.getString("image_of");
					map.put("oferta_id", mOfertaId[i]);
					map.put("title_of", mTitle[i]);
					map.put("company_of", mLocal[i]);
					map.put("end_date_of", mDateEnd[i]);
					map.put("after_discount_value_of",
							mAfterDiscValue[i]);
					map.put("start_value_of", mStartValue[i]);
					map.put("image_of", mImg[i]);

					// Rows only enter mPageItems when json is non-null, so a failed request adds
					// nothing.
					mPageItems.add(map);
				}
			}

			// Only the first currency entry is used; its code is stored with a leading space in
			// the shared Utils.mCurrency.
			if (jsonCurrency != null) {
				JSONObject currencyObject = jsonCurrency.getJSONArray(
						"currency").getJSONObject(0);
				Utils.mCurrency = " " + currencyObject.getString("code");
			}
		} catch (JSONException e) {
			Log.i("FragmentFavoritos", "getDataFromServer: " + e);
		}
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter before the fragment is destroyed.
		listx.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * Load More Data to the ListView
	 */
	private class loadMoreListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... unused) {

			// The old offset is saved before the advance so onPostExecute or onCancelled can
			// restore it.
			mPreviousPage = mCurrentPage;
			mCurrentPage = mCurrentPage + paramValueItemPerPage;

			// Fetching the next page
			getDataFromServer();
			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {

			mItems.addAll(mPageItems);
			mPageItems.clear();
			if (json != null) {
				// Get first visible position of a ListView
				int currentPosition = listx.getFirstVisiblePosition();
				lytRetry.setVisibility(View.GONE);

				// A new adapter is built on each page, but it is installed only when the list has
				// none yet.
				la = new AdapterOfertas(getActivity(), mItems);
				if (listx.getAdapter() == null) {
					listx.setAdapter(la);
				}
				// Setting new scroll position
				listx.setSelectionFromTop(currentPosition, 0);

				listx.onFinishLoading(true, mItems);
			} else {
				// Setting previuos Page
				mCurrentPage = mPreviousPage;
				Toast.makeText(getActivity(), R.string.error_server,
						Toast.LENGTH_SHORT).show();
				listx.onFinishLoading(true, null);
			}

			loadlista.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// Stopped before the page was shown: fetched rows are kept, an offset advanced without
			// its rows goes back, and the list may ask again.
			mItems.addAll(mPageItems);
			mPageItems.clear();
			// Example: with the previous offset 0 and the current offset 7, mItems holds 7 rows if
			// the second page never arrived, so 7 <= 7 sends the offset back to 0. With 14 rows
			// the offset stays at 7.
			if (mItems.size() <= mCurrentPage) {
				mCurrentPage = mPreviousPage;
			}
			listx.onFinishLoading(true, mItems);
		}
	}

	/**
	 * Async Task to Load the first List in the View
	 */
	private class loadFirstListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The spinner stays visible until onPostExecute hides it.
			loadlista.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			getDataFromServer();

			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {

			mItems.addAll(mPageItems);
			mPageItems.clear();
			// The fragment may have been detached while the request ran; the views are only
			// updated when it is still attached.
			if (isAdded()) {

				if (mItems.size() != 0) {
					lytRetry.setVisibility(View.GONE);
					lytNoResult.setVisibility(View.GONE);
					listx.setVisibility(View.VISIBLE);
					la = new AdapterOfertas(getActivity(), mItems);
					if (listx.getAdapter() == null) {
						listx.setAdapter(la);
					}
				} else {

					// A response with no rows counts as an empty result, while no response at all
					// counts as a server error and shows retry.
					if (json != null) {
						lytNoResult.setVisibility(View.VISIBLE);
						lytRetry.setVisibility(View.GONE);
					} else {
						lytNoResult.setVisibility(View.GONE);
						lytRetry.setVisibility(View.VISIBLE);
						lblAlert.setText(R.string.error_server);
					}
				}
			}
			loadlista.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnRetry :
				if (utils.isNetworkAvailable()) {
					// mCurrentPage is not reset, so a retry requests the current offset again.
					json = null;
					new loadFirstListView().execute();
				} else {
					lytNoResult.setVisibility(View.GONE);
					lytRetry.setVisibility(View.VISIBLE);
					lblAlert.setText(R.string.no_connection);
				}
				break;

			default :
				break;
		}
	}

}
