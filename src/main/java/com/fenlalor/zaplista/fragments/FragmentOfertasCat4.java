/*
 * Shows a paged list of category "4" offers fetched from a server through UserFunctions, filtered
 * by the location read from ActivityHome and the saved radius and city preferences. The first page
 * loads when the tab first becomes visible; later pages load when the PagingListView asks, and
 * only while paramLoadmore is 1. Both tasks run getDataFromServer in the background, which sets
 * json and fills mPageItems; the main-thread callbacks then move those rows into mItems. A tapped
 * row's oferta_id goes to the host activity, which must implement OnDataListSelectedListener.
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

public class FragmentOfertasCat4 extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private loadMoreListView clista;
    private LinearLayout lytNoResult;
    private LinearLayout lytRetry;
    private Button btnRetry;
    private TextView lblAlert;
    private AdapterOfertas la;
    private PagingListView listx;
    private UserFunctions userFunction;
    private Utils utils;
    boolean _areOfertasLoaded = false;
    /**
     * Latest server response; null after a failed fetch, so the post-execute code can tell failure
     * apart from an empty result.
     */
    private JSONObject json;
    private int intLengthData;
    private ProgressWheel loadlista;
    /**
     * Row offset, not a page number: each extra page adds paramValueItemPerPage, so pages start at
     * 0, 7, 14 and so on.
     */
    private int mCurrentPage = 0;
    /**
     * Offset before the last advance, restored when a page fails so the same rows are asked for
     * again.
     */
    private int mPreviousPage;
    public static int paramValueItemPerPage = 7;
    /**
     * 1 while the server reports rows beyond the current offset; onLoadMoreItems only starts a
     * task when it is 1.
     */
    private int paramLoadmore = 0;
    private String[] mOfertaId;
    private String[] mTitle;
    private String[] mnLat;
    private String[] mnLon;
    private String[] mLocal;
    private String[] mDateEnd;
    private String[] mAfterDiscValue;
    private String[] mStartValue;
    private String[] mImg;
    private OnDataListSelectedListener mCallback;
    private JSONObject jsonCurrency;
    /**
     * Read once when the fragment instance is created, so later location changes in ActivityHome
     * do not reach this fragment.
     */
    double xLat = ActivityHome.pLatitude();
    double xLon = ActivityHome.pLongitude();
    String tipo = ActivityHome.tipo();
    private ArrayList<HashMap<String, String>> mItems;
    // Rows of the page being fetched; they join mItems, the adapter's list, on the main thread.
    private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<HashMap<String, String>>();
    SwipeRefreshLayout swipeLayout;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Load the list the first time the tab becomes visible
        if (isVisibleToUser && !_areOfertasLoaded)
        {
            // Runs at most once per instance, because _areOfertasLoaded is set straight after.
            if (new loadFirstListView().execute().getStatus() == AsyncTask.Status.PENDING)
                new loadFirstListView().execute();
            _areOfertasLoaded = true;
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lista, container, false);
        listx =  v.findViewById(R.id.list);
        lytNoResult = v.findViewById(R.id.lytNoResult);
        lblAlert =  v.findViewById(R.id.lblAlert);
        lytRetry = v.findViewById(R.id.lytRetry);
        btnRetry =  v.findViewById(R.id.btnRetry);
        loadlista = v.findViewById(R.id.loadlista);
        btnRetry.setOnClickListener(this);
        userFunction = new UserFunctions();
        utils = new Utils(getActivity());
        mItems = new ArrayList<HashMap<String, String>>();
        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // Without a network the retry panel shows at once; the first load still runs when the tab
        // becomes visible.
        if (!utils.isNetworkAvailable()) {
            lytNoResult.setVisibility(View.GONE);
            lytRetry.setVisibility(View.VISIBLE);
            lblAlert.setText(R.string.no_connection);
        }

        listx.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position indexes mItems directly, so the list must show mItems in the same
                // order.
                HashMap<String, String> map = mItems.get(position);
                mCallback.onListSelected(map.get("oferta_id"));
                listx.setItemChecked(position, true);
            }
        });

        listx.setHasMoreItems(true);
        listx.setPagingableListener(new PagingListView.Pagingable() {

            public void onLoadMoreItems() {
                if (utils.isNetworkAvailable()) {
                    // Cleared so onPostExecute sees null if this fetch returns nothing.
                    json = null;
                    if (paramLoadmore == 1) {
                        clista = new loadMoreListView();
                        clista.execute();
                    } else
                        listx.onFinishLoading(false, null);
                } else {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    // Passing true keeps paging open, so scrolling again after reconnecting
                    // retries.
                    listx.onFinishLoading(true, null);
                }
            }
        });
        return v;

    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnDataListSelectedListener; otherwise attaching
            // fails with ClassCastException.
            mCallback = (OnDataListSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    public void onStop() {
        super.onStop();
        // After cancel, AsyncTask skips onPostExecute; onCancelled keeps a fetched page or rolls
        // back the offset, and lets the list ask again.
        if (clista != null && clista.getStatus() == AsyncTask.Status.RUNNING) {
            clista.cancel(true);
        }
    }

    public void onRefresh() {
        // Only stops the refresh indicator; a swipe does not reload anything.
        swipeLayout.setRefreshing(false);
        swipeLayout.destroyDrawingCache();
    }

    private class loadMoreListView extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Offset is saved and advanced before the fetch, so getDataFromServer requests the
            // next block, e.g. 0 becomes 7.
            mPreviousPage = mCurrentPage;
            mCurrentPage += paramValueItemPerPage;
            getDataFromServer();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Rows are merged here on the main thread, so the list's data is only changed outside
            // the background thread.
            mItems.addAll(mPageItems);
            mPageItems.clear();
            if (json != null) {
                // The first visible row is kept and restored below, so appending rows does not
                // make the list jump.
                int currentPosition = listx.getFirstVisiblePosition();
                lytRetry.setVisibility(View.GONE);
                la = new AdapterOfertas(getActivity(), mItems);
                // A new adapter is built each time, but it is attached only when the list has
                // none.
                if (listx.getAdapter() == null) {
                    listx.setAdapter(la);
                }
                listx.setSelectionFromTop(currentPosition, 0);
                listx.onFinishLoading(true, mItems);
            } else {
                // Failed page: the offset goes back, e.g. from 14 to 7, so the next request asks
                // for the same rows.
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
            // The fragment may have been detached while the fetch ran; its views are then left
            // untouched.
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
                    // A non-null response with no rows means an empty category, shown as "no
                    // result"; a null response shows the retry panel with a server error.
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

    /**
     * Runs on a task's background thread and fills mPageItems for the offset in mCurrentPage. If a
     * JSONException occurs, only the rows parsed before it stay in mPageItems, and json keeps its
     * non-null value.
     */
    public void getDataFromServer() {
        try {

            jsonCurrency = userFunction.currency();

            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(listx.getContext());
            // Both preferences fall back to 0 when never saved.
            int value_radius = mSharedPreference.getInt("Key_RADIUS", 0);
            int city = mSharedPreference.getInt("city", 0);
            json = userFunction.cat_ofertas(mCurrentPage, xLat, xLon, value_radius, city, tipo, "4");
            if (json != null) {
                JSONArray dataCatOfertasArray = json.getJSONArray("cat_ofertas");
                // Paging check, e.g. totalData 20: 19 is not below 7; then 19 - 7 = 12, and
                // offsets 0 and 7 are at most 12, so paramLoadmore is 1; at offset 14 it becomes
                // 0. With totalData 5: 4 < 7 ends paging at once.
                int mCountTotal = Integer.valueOf(json.getString("totalData"));
                mCountTotal = mCountTotal - 1;
                if (mCountTotal < paramValueItemPerPage) {
                    paramLoadmore = 0;
                    listx.onFinishLoading(false, null);
                }
                mCountTotal = mCountTotal - paramValueItemPerPage;
                if (mCountTotal < mCurrentPage)
                    paramLoadmore = 0;
                else
                    paramLoadmore = 1;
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
                // Each row is copied into a map keyed by the same names as the server fields,
                // which the click handler and the adapter read back.
                for (int intIndexCatOfertas = 0; intIndexCatOfertas < intLengthData; intIndexCatOfertas++) {
                    JSONObject ofertasObject = dataCatOfertasArray.getJSONObject(intIndexCatOfertas);
                    HashMap<String, String> map = new HashMap<>();
                    mOfertaId[intIndexCatOfertas] = ofertasObject.getString("oferta_id");
                    mTitle[intIndexCatOfertas] = ofertasObject.getString("title_of");
                    mLocal[intIndexCatOfertas] = ofertasObject.getString("company_of");
                    mDateEnd[intIndexCatOfertas] = ofertasObject.getString("end_date_of");
                    mAfterDiscValue[intIndexCatOfertas] = ofertasObject.getString("after_discount_value_of");
                    mStartValue[intIndexCatOfertas] = ofertasObject.getString("start_value_of");
                    mImg[intIndexCatOfertas] = ofertasObject.getString("image_of");

                    map.put("oferta_id", mOfertaId[intIndexCatOfertas]);
                    map.put("title_of", mTitle[intIndexCatOfertas]);
                    map.put("company_of", mLocal[intIndexCatOfertas]);
                    map.put("end_date_of", mDateEnd[intIndexCatOfertas]);
                    map.put("after_discount_value_of", mAfterDiscValue[intIndexCatOfertas]);
                    map.put("start_value_of", mStartValue[intIndexCatOfertas]);
                    map.put("image_of", mImg[intIndexCatOfertas]);
                    mPageItems.add(map);
                }
            }
            // The code of the first currency entry is stored with a leading space, shared through
            // Utils.mCurrency.
            if (jsonCurrency != null) {
                JSONArray currencyArray = jsonCurrency.getJSONArray("currency");
                JSONObject currencyObject = currencyArray.getJSONObject(0);
                Utils.mCurrency = " " + currencyObject.getString("code");
            }

        } catch (JSONException e) {
            Log.i("FragmentFavoritos", "getDataFromServer: " + e);
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before destruction so the list no longer holds it.
        listx.setAdapter(null);
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                if (utils.isNetworkAvailable()) {
                    // Cleared so a failed retry shows the server error rather than "no result".
                    json = null;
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
     * Implemented by the host activity; it receives the oferta_id of the tapped row.
     */
    public interface OnDataListSelectedListener {
        public void onListSelected(String id);
    }
}
