/*
 * Shows a paged, location-filtered list of offers for category "1", fetched from a server through
 * UserFunctions on AsyncTask background threads. The first page loads when the fragment first
 * becomes visible to the user, or again from the retry button. Later pages load when the
 * PagingListView asks for more, each one moving the offset on by paramValueItemPerPage. Both tasks
 * share getDataFromServer, which fills json, paramLoadmore and the pending rows in mPageItems;
 * onPostExecute or onCancelled then moves those rows into mItems on the main thread. Tapping a row
 * passes its oferta_id to the host activity, which must implement OnDataListSelectedListener.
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

@SuppressWarnings("ALL")
public class FragmentOfertasCat1 extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * json holds the last offers response. Null means the request failed or a new one has just
     * been started, which lets the post-execute steps tell a server error apart from an empty
     * result; jsonCurrency holds the currency response.
     */
    private JSONObject json, jsonCurrency;
    private loadMoreListView clista;
    /**
     * Set once the first load has been started, so later visibility changes of this fragment do
     * not fetch the first page again.
     */
    boolean _areOfertasLoaded = false;
    private String[] mOfertaId, mImg, mTitle, mLocal, mDateEnd, mAfterDiscValue, mStartValue, mnLon, mnLat;
    /**
     * mCurrentPage is the item offset sent to the server, and mPreviousPage is the offset to
     * restore when a page fails. paramLoadmore is 1 only while the last response says more rows
     * remain, and intLengthData is the row count of the latest page.
     */
    private int mCurrentPage = 0, mPreviousPage, paramLoadmore = 0, intLengthData;
    /**
     * Step added to the offset for each further page; it is also the threshold that decides
     * whether a second page exists.
     */
    public static int paramValueItemPerPage = 7;
    private Button btnRetry;
    private PagingListView listx;
    private LinearLayout lytNoResult, lytRetry;
    private TextView lblAlert;
    private ProgressWheel loadlista;
    private Utils utils;
    private ArrayList<HashMap<String, String>> mItems;
    // Rows of the page being fetched; they join mItems, the adapter's list, on the main thread.
    private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<HashMap<String, String>>();
    private UserFunctions userFunction;
    private AdapterOfertas la;
    /**
     * Location and tipo are read from ActivityHome once, when this fragment object is constructed,
     * and are sent unchanged with every page request.
     */
    double xLat = ActivityHome.pLatitude();
    double xLon = ActivityHome.pLongitude();
    String tipo = ActivityHome.tipo();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!_areOfertasLoaded) {
                if (new loadFirstListView().execute().equals(AsyncTask.Status.PENDING)) {
                    new loadFirstListView().execute();
                }
                _areOfertasLoaded = true;
            }
        }
    }

    SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lista, container, false);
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
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Without a network only the retry panel is shown here; the first load is started by
        // setUserVisibleHint, not by this method.
        if (!utils.isNetworkAvailable()) {
            lytNoResult.setVisibility(View.GONE);
            lytRetry.setVisibility(View.VISIBLE);
            lblAlert.setText(R.string.no_connection);
        }
        listx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used directly as an index into mItems to find the tapped
                // row.
                HashMap<String, String> map = mItems.get(position);
                mCallback.onListSelected(map.get("oferta_id"));
                listx.setItemChecked(position, true);
            }
        });
        listx.setHasMoreItems(true);
        listx.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                if (utils.isNetworkAvailable()) {
                    // json is cleared before the task starts so that an earlier response is not
                    // mistaken for this one's.
                    json = null;
                    // paramLoadmore comes from the last response; at 0 no request is made and the
                    // list is told to stop loading more.
                    if (paramLoadmore == 1) {
                        clista = new loadMoreListView();
                        clista.execute();
                    } else
                        listx.onFinishLoading(false, null);
                } else {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    // Offline, the list ends its loading state with the flag the success path
                    // uses, so a later scroll can try again.
                    listx.onFinishLoading(true, null);
                }
            }
        });
        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; any other activity fails here with a
            // ClassCastException while attaching.
            mCallback = (OnDataListSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Once cancelled, AsyncTask skips onPostExecute, so a stopped fragment's views are not
        // touched; onCancelled only lets the list ask for the page again.
        if (clista != null)
            if (clista.getStatus() == AsyncTask.Status.RUNNING) {
                clista.cancel(true);
            }
    }


    @Override
    public void onRefresh() {
        // this method is called when user swipes the screen to refresh the list
        swipeLayout.setRefreshing(false);
        // Nothing is reloaded on a swipe; the refresh spinner is only stopped.
        swipeLayout.destroyDrawingCache();
    }

    /**
     * Loads the first page: it shows the progress wheel, fetches off the main thread, then shows
     * the list, the empty panel or the error panel.
     */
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
            mItems.addAll(mPageItems);
            mPageItems.clear();
            // Rows are merged even if the fragment is detached, but the views are only touched
            // while it is added.
            if (isAdded()) {
                if (mItems.size() != 0) {
                    lytRetry.setVisibility(View.GONE);
                    lytNoResult.setVisibility(View.GONE);
                    listx.setVisibility(View.VISIBLE);
                    la = new AdapterOfertas(getActivity(), mItems);
                    if (listx.getAdapter() == null) {
                        listx.setAdapter(la);
                    }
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
    /**
     * Loads one further page when the list reaches its end; the offset is advanced before fetching
     * and restored if the fetch fails.
     */
    private class loadMoreListView extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            mPreviousPage = mCurrentPage;
            // With the page size of 7, successive offsets are 0, 7, 14 and so on.
            mCurrentPage += paramValueItemPerPage;
            getDataFromServer();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mItems.addAll(mPageItems);
            mPageItems.clear();
            if (json != null) {
                // The first visible row is saved and restored so that appending a page does not
                // move the scroll position.
                int currentPosition = listx.getFirstVisiblePosition();
                lytRetry.setVisibility(View.GONE);
                la = new AdapterOfertas(getActivity(), mItems);
                if (listx.getAdapter() == null) {
                    listx.setAdapter(la);
                }
                listx.setSelectionFromTop(currentPosition, 0);
                listx.onFinishLoading(true, mItems);
            } else {
                // The page failed, so the offset goes back and the next request asks for the same
                // rows again.
                mCurrentPage = mPreviousPage;
                Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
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
            if (mItems.size() <= mCurrentPage) {
                mCurrentPage = mPreviousPage;
            }
            listx.onFinishLoading(true, mItems);
        }
    }

    /**
     * Runs on the background thread of either task, fetching the currency and the offers page at
     * offset mCurrentPage. It writes json, paramLoadmore and the row arrays, and appends parsed
     * rows to mPageItems for the caller's main-thread step to move into mItems.
     */
    public void getDataFromServer() {
        try {
            jsonCurrency = userFunction.currency();
            // Radius and city are read anew for each request, defaulting to 0 when never saved.
            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(listx.getContext());
            int value_radius = mSharedPreference.getInt("Key_RADIUS", 0);
            int city = mSharedPreference.getInt("city", 0);
            json = userFunction.cat_ofertas(mCurrentPage, xLat, xLon, value_radius, city,tipo, "1");
            if (json != null) {
                final JSONArray dataCatOfertasArray = json.getJSONArray("cat_ofertas");
                int mCountTotal = Integer.valueOf(json.getString("totalData"));
                mCountTotal--;
                // Example: with totalData 7 the count becomes 6, below 7, so paging stops after
                // the first page.
                if (mCountTotal < paramValueItemPerPage) {
                    paramLoadmore = 0;
                    listx.onFinishLoading(false, null);
                }

                mCountTotal = mCountTotal - paramValueItemPerPage;

                // Example with totalData 20: the count is 19, then 12 after subtracting 7. At
                // offsets 0 and 7 the count of 12 is not below the offset, so more pages are
                // allowed; at offset 14 paramLoadmore becomes 0, after three pages have covered
                // all 20 items.
                if (mCountTotal < mCurrentPage) {
                    paramLoadmore = 0;
                } else
                    paramLoadmore = 1;
                // The arrays are rebuilt on every call and hold only the latest page. mItems is
                // only appended to (from mPageItems), so it keeps every page loaded so far.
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

                    JSONObject ofertasObject = dataCatOfertasArray.getJSONObject(i);
                    // Each row keeps the seven string fields under the same keys as in the JSON;
                    // the click handler reads oferta_id from it.
                    HashMap<String, String> map = new HashMap<String, String>();
                    mOfertaId[i] = ofertasObject.getString("oferta_id");
                    mTitle[i] = ofertasObject.getString("title_of");
                    mLocal[i] = ofertasObject.getString("company_of");
                    mDateEnd[i] = ofertasObject.getString("end_date_of");
                    mAfterDiscValue[i] = ofertasObject.getString("after_discount_value_of");
                    mStartValue[i] = ofertasObject.getString("start_value_of");
                    mImg[i] = ofertasObject.getString("image_of");

                    map.put("oferta_id", mOfertaId[i]);
                    map.put("title_of", mTitle[i]);
                    map.put("company_of", mLocal[i]);
                    map.put("end_date_of", mDateEnd[i]);
                    map.put("after_discount_value_of", mAfterDiscValue[i]);
                    map.put("start_value_of", mStartValue[i]);
                    map.put("image_of", mImg[i]);

                    mPageItems.add(map);
                }
            }
            // The first currency entry's code, with a leading space, goes into the static
            // Utils.mCurrency, so the value is shared beyond this fragment. It is parsed after the
            // offers, so a parse error in the offers leaves the previous currency in place.
            if (jsonCurrency != null) {
                JSONArray dataArray = jsonCurrency.getJSONArray("currency");
                final JSONObject currencyObject = dataArray.getJSONObject(0);
                Utils.mCurrency = " " + currencyObject.getString("code");
            }
        } catch (JSONException e) {
            // Parse errors are logged and swallowed. Items parsed before the failing entry still
            // reach mItems, and json stays set.
            Log.i("FragmentFavoritos", "getDataFromServer: " + e);
        }
    }


    @Override
    public void onDestroy() {
        listx.setAdapter(null);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                if (utils.isNetworkAvailable()) {
                    json = null;
                    // Retry fetches the page at the current offset again and appends its rows to
                    // mItems.
                    new loadFirstListView().execute();
                } else {
                    lytNoResult.setVisibility(View.GONE);
                    lytRetry.setVisibility(View.VISIBLE);
                    lblAlert.setText(R.string.no_connection);
                }
                break;
        }
    }

    /**
     * Host activity set in onAttach; it receives the oferta_id of a tapped row.
     */
    private OnDataListSelectedListener mCallback;

    public interface OnDataListSelectedListener {
        public void onListSelected(String id);
    }

}
