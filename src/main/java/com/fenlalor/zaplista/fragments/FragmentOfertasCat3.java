/*
 * Shows a paged list of offers fetched from the server, seven rows per request, with "3" sent as
 * the last request argument. The first page loads the first time the fragment becomes visible, and
 * later pages load when PagingListView asks for more, but only while the last response said more
 * rows remain. Both tasks run getDataFromServer on a background thread, which fills mPageItems.
 * Their main-thread step then moves those rows into mItems, the list the adapter shows and the
 * click handler reads. mCurrentPage is an item offset shared by both tasks: it is advanced before
 * a load-more fetch and rolled back when that fetch fails or is cancelled without rows.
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

public class FragmentOfertasCat3 extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private JSONObject json,jsonCurrency;
    /**
     * Kept so onStop can cancel a load-more task that is still running; the first-page task is not
     * tracked here.
     */
    private loadMoreListView clista;
    private UserFunctions userFunction;
    private OnDataListSelectedListener mCallback;
    private int intLengthData;
    private Button btnRetry;
    private PagingListView listx;
    private TextView lblAlert;
    private LinearLayout lytNoResult, lytRetry;
    private ProgressWheel loadlista;
    private Utils utils;
    /**
     * Used both as the step mCurrentPage advances by and as the threshold in getDataFromServer's
     * has-more check.
     */
    public static int paramValueItemPerPage = 7;
    /**
     * mCurrentPage is an offset in items, not a page index: 0, 7, 14 and so on. paramLoadmore is 1
     * only while the last response reported rows beyond the current offset.
     */
    private int mCurrentPage = 0, mPreviousPage,paramLoadmore = 0;

    private String[] mOfertaId, mTitle, mLocal, mDateEnd,
            mAfterDiscValue, mStartValue, mImg, mnLat, mnLon;
    private AdapterOfertas la;
    private ArrayList<HashMap<String, String>> mItems;
    // Rows of the page being fetched; they join mItems, the adapter's list, on the main thread.
    private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<>();
    boolean _areOfertasLoaded = false;
    /**
     * Location and type are read once, when the fragment object is built, so later changes in
     * ActivityHome do not reach requests made by this instance.
     */
    double xLat = ActivityHome.pLatitude(),xLon = ActivityHome.pLongitude();
    String tipo = ActivityHome.tipo();
    // Pull-To-Refresh
    SwipeRefreshLayout swipeLayout;
    public interface OnDataListSelectedListener{
        public void onListSelected(String oferta_id);
    }
    public FragmentOfertasCat3(){}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is set after the first visible hint, so later hints never start another
        // first-page load.
        if (isVisibleToUser && !_areOfertasLoaded) {
            if (new loadFirstListView().execute().equals(AsyncTask.Status.PENDING)){
                new loadFirstListView().execute();
            }
            _areOfertasLoaded = true;
        }
    }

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
        mItems = new ArrayList<>();
        // Setup the Layout
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Without a network at view creation, the retry layout shows the no-connection message
        // instead of the empty-result layout.
        if (!utils.isNetworkAvailable()) {
            lytNoResult.setVisibility(View.GONE);
            lytRetry.setVisibility(View.VISIBLE);
            lblAlert.setText(R.string.no_connection);
        }
        listx.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes mItems directly, so the host activity receives that
                // row's oferta_id through the callback set in onAttach.
                HashMap<String, String> map = mItems.get(position);
                String id_item = map.get("oferta_id");
                mCallback.onListSelected(id_item);
                listx.setItemChecked(position,true);
            }
        });
        listx.setHasMoreItems(true);
        listx.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                if (utils.isNetworkAvailable()) {
                    // Cleared before the fetch so the post step's json check reflects this request
                    // rather than an earlier one.
                    json =null;
                    // When the last response said nothing remains, the list is told it has no more
                    // items instead of starting a task.
                    if(paramLoadmore ==1){
                        clista = new loadMoreListView();
                        clista.execute();
                    } else {
                        listx.onFinishLoading(false, null);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    // Passing true keeps the list willing to ask again once the network returns.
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
            // The host activity must implement OnDataListSelectedListener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            mCallback = (OnDataListSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (clista != null) {
            if (clista.getStatus() == AsyncTask.Status.RUNNING) {
                clista.cancel(true);
            }
        }
    }
    @Override
    public void onRefresh() {
        // Pull-to-refresh only stops the spinner; no data is reloaded.
        swipeLayout.setRefreshing(false);
        swipeLayout.destroyDrawingCache();
    }
    public void getDataFromServer() {
        try {
            jsonCurrency = userFunction.currency();

            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(listx.getContext());
            // Radius and city fall back to 0 when the preferences have never been saved.
            int value_radius = mSharedPreference.getInt("Key_RADIUS", 0);
            int city = mSharedPreference.getInt("city", 0);

            json = userFunction.cat_ofertas(mCurrentPage, xLat, xLon, value_radius, city, tipo, "3");

            if (json != null) {
                JSONArray dataCatOfertasArray = json.getJSONArray("cat_ofertas");
                // Worked example with totalData 20: 19 is not below 7, and 19 - 7 = 12 stays at or
                // above offsets 0 and 7, so loading continues. At offset 14, 12 < 14 sets
                // paramLoadmore to 0. The offsets 0, 7 and 14 cover rows 0 to 19.
                int mCountTotal = Integer.valueOf(json.getString("totalData"));
                mCountTotal = mCountTotal - 1;
                // Fewer than 7 after the minus one means one page holds everything, so the list is
                // told right away to stop asking for more.
                if(mCountTotal<paramValueItemPerPage){
                    paramLoadmore = 0;
                    listx.onFinishLoading(false, null);
                }
                // What is left after the first page is compared with the current offset to decide
                // whether another request may follow.
                mCountTotal = mCountTotal - paramValueItemPerPage;
                if (mCountTotal < mCurrentPage)
                    paramLoadmore = 0;
                else
                    paramLoadmore = 1;

                // Arrays are rebuilt per response, so they only ever hold the latest page; the
                // kept rows live in mPageItems and mItems.
                intLengthData = dataCatOfertasArray.length();

                // Create array for total data
                mOfertaId = new String[intLengthData];
                mTitle = new String[intLengthData];
                mLocal = new String[intLengthData];
                mDateEnd = new String[intLengthData];
                mAfterDiscValue = new String[intLengthData];
                mStartValue = new String[intLengthData];
                mImg= new String[intLengthData];
                mnLat = new String[intLengthData];
                mnLon= new String[intLengthData];


                // Read data from the json array and store it
                // in the array variables
                for (int i = 0; i < intLengthData; i++) {
                    JSONObject ofertasObject = dataCatOfertasArray.getJSONObject(i);
                    // Map holding one item of the list
                    HashMap<String, String> map = new HashMap<>();
                    // Retrieve JSON Objects
                    mOfertaId[i] = ofertasObject.getString("oferta_id");
                    mTitle[i] = ofertasObject.getString("title_of");
                    mLocal[i] = ofertasObject.getString("company_of");
                    mDateEnd[i] = ofertasObject.getString("end_date_of");
                    mAfterDiscValue[i] = ofertasObject.getString("after_discount_value_of");
                    mStartValue[i] = ofertasObject.getString("start_value_of");
                    mImg[i] = ofertasObject.getString("image_of");

                    // These keys are what the adapter and the click handler read; "oferta_id" in
                    // particular is what gets passed to the host activity.
                    map.put("oferta_id", mOfertaId[i]);
                    map.put("title_of", mTitle[i]);
                    map.put("company_of", mLocal[i]);
                    map.put("end_date_of", mDateEnd[i]);
                    map.put("after_discount_value_of", mAfterDiscValue[i]);
                    map.put("start_value_of", mStartValue[i]);
                    map.put("image_of",mImg[i]);

                    // Rows go to mPageItems, not mItems, because this runs off the main thread
                    // while the adapter reads mItems.
                    mPageItems.add(map);
                }
            }

            if (jsonCurrency != null) {
                // Only the first entry of the currency array is used. Its code, prefixed with a
                // space, goes into the static Utils.mCurrency, shared with every user of Utils.
                JSONObject currencyObject = jsonCurrency.getJSONArray("currency").getJSONObject(0);
                Utils.mCurrency = " " + currencyObject.getString("code");
            }

        } catch (JSONException e) {
            // A malformed response is only logged. Rows parsed before the failure stay in
            // mPageItems, and json stays set, so the post step treats it as a reply.
            Log.i("FragmentFavoritos", "getDataFromServer: " + e);
        }
    }
    // Class with extends AsyncTask class
    private class loadFirstListView extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            loadlista.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... datas) {
            getDataFromServer();
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            // The merge happens here, on the main thread, before the attached check, so fetched
            // rows are kept even if the views are not updated.
            mItems.addAll(mPageItems);
            mPageItems.clear();
            if (isAdded()) {
                // Three outcomes: rows show the list, a reply with no rows shows the empty layout,
                // and no reply at all shows retry with a server error.
                if (mItems.size() != 0) {
                    lytRetry.setVisibility(View.GONE);
                    lytNoResult.setVisibility(View.GONE);
                    listx.setVisibility(View.VISIBLE);
                    la = new AdapterOfertas(getActivity(), mItems);
                    // An adapter is installed only when the list has none; a later load does not
                    // replace it.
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

    @Override
    public void onDestroy() {
        // Detaches the adapter from the list before the fragment is torn down.
        listx.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                if (utils.isNetworkAvailable()) {
                    json = null;
                    // Retry always reloads from the offset currently held in mCurrentPage, not
                    // necessarily from the first page.
                    new loadFirstListView().execute();
                } else {
                    lytNoResult.setVisibility(View.GONE);
                    lytRetry.setVisibility(View.VISIBLE);
                    lblAlert.setText(R.string.no_connection);
                }
            break;
        }
    }

    private class loadMoreListView extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The old offset is saved so it can be restored if this request fails or is cancelled.
            mPreviousPage = mCurrentPage;
            mCurrentPage= mCurrentPage + paramValueItemPerPage;
            getDataFromServer();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mItems.addAll(mPageItems);
            mPageItems.clear();
            // Locate listview current position
            if (json != null) {
                // The first visible row is recorded so the list can return there after the new
                // rows are added.
                int position = listx.getFirstVisiblePosition();
                lytRetry.setVisibility(View.GONE);
                la = new AdapterOfertas(getActivity(), mItems);
                if (listx.getAdapter() == null) {
                    listx.setAdapter(la);
                }
                // Restore previous position
                listx.setSelectionFromTop(position, 0);
                // true keeps paging enabled; whether the next request actually runs is decided by
                // paramLoadmore in the paging listener.
                listx.onFinishLoading(true, mItems);

            } else {
                // No reply, so the offset goes back and the same page is requested on the next
                // attempt.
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
            // Example: with 7 rows kept and the offset already moved to 7, 7 <= 7 puts the offset
            // back to 0. With 14 rows kept, the advance stands.
            if (mItems.size() <= mCurrentPage) {
                mCurrentPage = mPreviousPage;
            }
            listx.onFinishLoading(true, mItems);
        }
    }
}
