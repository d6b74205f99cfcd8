/*
 * Shows a paged list of offers fetched from the server for a location, with retry and no-result
 * views, and passes the tapped offer's id to the hosting activity. A first-load task and a
 * load-more task each run getDataFromServer off the main thread. That method requests the page at
 * offset mCurrentPage, parses its rows into mPageItems and sets paramLoadmore to say whether
 * another page exists. Each task's main-thread callback then moves those rows into mItems, the
 * list handed to the adapter. Load-more advances the offset by paramValueItemPerPage before
 * fetching and puts it back when the response is null or the task is cancelled without new rows.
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

public class FragmentOfertas extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{
	
	/**
	 * Also the step by which mCurrentPage advances and the threshold getDataFromServer uses to
	 * decide whether more pages exist.
	 */
	public static int paramValueItemPerPage = 7; // how many items are requested per "load more"
	private UserFunctions userFunction;
	private AdapterOfertas la;
	private loadMoreListView clista;
	private loadFirstListView clista1;
	private JSONObject json, jsonCurrency;
	private TextView lblAlert;
	private PagingListView listx;
	private Button btnRetry;
	private LinearLayout lytNoResult, lytRetry;
	/**
	 * Offset sent as the first argument of latestOfertas: 0 for the first page, then 7, 14 and so
	 * on.
	 */
	private int mCurrentPage = 0;
	/**
	 * Offset before the last advance, restored when a load-more fails or is cancelled without
	 * rows.
	 */
	private int mPreviousPage;
	private int paramLoadmore = 0; // if load more still available paramLoadmore==1, if not 0
	private int intLengthData;
	private String[] mOfertaId, mTitle, mLocal, mDateEnd, mImg, mAfterDiscValue, mStartValue, mnLat, mnLon;
	private ProgressWheel loadlista;
	private ArrayList<HashMap<String, String>> mItems;
	// rows of the page being fetched; they join mItems, the adapter's list, on the main thread
	private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<HashMap<String, String>>();
	private Utils utils;
	private OnDataListSelectedListener mCallback;
	SwipeRefreshLayout swipeLayout;

	double xLat, xLon;
	String tipo;
	
	/**
	 * Implemented by the host activity, which receives the oferta_id of the tapped row.
	 */
	public interface OnDataListSelectedListener {
		
		public void onListSelected(String request);
	    
	}
	
	/**
	 * Location and type are read once here, so later changes in ActivityHome reach only new
	 * instances of this fragment.
	 */
	public FragmentOfertas(){

		xLat = ActivityHome.pLatitude();
		xLon = ActivityHome.pLongitude();
		tipo = ActivityHome.tipo();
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
        
		//funtion class
		userFunction = new UserFunctions();
		
		// utils class
		utils = new Utils(getActivity());
		
    	// object of arraylist
    	mItems = new ArrayList<HashMap<String, String>>();

		// swiper
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		
        // first data load
  		if (utils.isNetworkAvailable()) {
  			clista1 = new loadFirstListView();
  			clista1.execute();
  		} else {
  			lytNoResult.setVisibility(View.GONE);
  			lytRetry.setVisibility(View.VISIBLE);
  			lblAlert.setText(R.string.no_connection);
  		}
        
        
        // listener function when we press a list item
        listx.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				HashMap<String, String> map = mItems.get(position);

				String id_data = map.get("oferta_id");
				
        		// mCallback is set in onAttach, which runs before the view exists.
        		mCallback.onListSelected(id_data);
				listx.setItemChecked(position,true);
	    		
			}
		});
                
        // listener function when we press load more button
		listx.setHasMoreItems(true);
        listx.setPagingableListener(new PagingListView.Pagingable() {

			@Override
			public void onLoadMoreItems()  {

				if (utils.isNetworkAvailable()) {
				json = null;
				// paramLoadmore comes from the previous getDataFromServer; when 0 the list is told
				// no items remain and no request is made.
				if (paramLoadmore == 1){
	  				clista = new loadMoreListView();
	  				clista.execute();
				}else{
					listx.onFinishLoading(false, null);
				}
	  			} else {
	  				Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
	  				// Offline, loading finishes with true, so the list can ask for more again once
	  				// the connection returns.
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
            // A host that does not implement the listener makes attaching fail with
            // ClassCastException.
            mCallback = (OnDataListSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");

        }
    }
    @Override
	public void onStop() {
    	super.onStop();
    	// Only the load-more task is cancelled; the first-load task runs on and its onPostExecute
    	// checks isAdded before touching views.
    	if (clista != null && clista.getStatus() == AsyncTask.Status.RUNNING) {
    	    clista.cancel(true);
    	}
    }
    @Override
    public void onRefresh() {
        // Pull-to-refresh only hides the spinner; no data is reloaded.
        swipeLayout.setRefreshing(false);
        swipeLayout.destroyDrawingCache();
    }
	
	// A thread for load more
	private class loadMoreListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// remember the previous page so it can be restored if the request fails
			mPreviousPage = mCurrentPage;
			// With 7 rows shown, the offset goes from 0 to 7 before the request is sent.
			mCurrentPage += paramValueItemPerPage;
			getDataFromServer();
			return null;
		} // end doInBackground

		@Override
		protected void onPostExecute(Void unused) {

			// Rows are merged here, on the main thread, because mItems is the list given to the
			// adapter.
			mItems.addAll(mPageItems);
			mPageItems.clear();
			if(json != null){
				// Captured before the adapter is touched, so setSelectionFromTop can return to the
				// same row.
				int currentPosition = listx.getFirstVisiblePosition();
	            lytRetry.setVisibility(View.GONE);
	            
		        la = new AdapterOfertas(getActivity(), mItems); 
		        // The adapter is attached only when the list has none yet.
		        if (listx.getAdapter() == null )  
		          listx.setAdapter(la);
		        
		        // Keeps the row that was at the top before loading.
		        listx.setSelectionFromTop(currentPosition, 0);	
		        listx.onFinishLoading(true, mItems);
			} else {
				// A null response puts the offset back, e.g. from 7 to 0, so the next scroll asks
				// for the same page again.
				mCurrentPage = mPreviousPage;
				Toast.makeText(getActivity(), R.string.error_server ,Toast.LENGTH_SHORT).show();
				listx.onFinishLoading(true, null);
			}


			loadlista.setVisibility(View.GONE);

		} // end onPostExecute

		@Override
		protected void onCancelled() {
			// Stopped before the page was shown: fetched rows are kept, an offset advanced without
			// its rows goes back, and the list may ask again.
			mItems.addAll(mPageItems);
			mPageItems.clear();
			// Example: 7 rows shown, offset advanced to 7, cancelled before any row arrived: size
			// 7 is not above 7, so the offset returns to 0; had 7 rows arrived, size 14 keeps it.
			if (mItems.size() <= mCurrentPage) {
				mCurrentPage = mPreviousPage;
			}
			// Passing true lets the list request more items again.
			listx.onFinishLoading(true, mItems);
		}
        
	} // end loadMoreListView

	// A thread for first load view
		private class loadFirstListView extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				loadlista.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... unused) {
				getDataFromServer();

				return null;
			} // end doInBackground

			@Override
			protected void onPostExecute(Void unused) {

				mItems.addAll(mPageItems);
				mPageItems.clear();
				// Views are updated only while the fragment is attached; the progress wheel is
				// hidden either way.
				if(isAdded()){
		            if(mItems.size() != 0){
			            lytRetry.setVisibility(View.GONE);
			            lytNoResult.setVisibility(View.GONE);
		  	    	
			            listx.setVisibility(View.VISIBLE);
			            la = new AdapterOfertas(getActivity(), mItems);  
			            if (listx.getAdapter() == null )  
			            	listx.setAdapter(la);
		          
		            } else {
		            	
		            	// A non-null response with no rows means the server answered with an empty
		            	// list, shown as no result; a null response means the request failed,
		            	// shown as retry.
		            	if (json != null){
		            		lytNoResult.setVisibility(View.VISIBLE);
							lytRetry.setVisibility(View.GONE);
		            	} else{
							lytNoResult.setVisibility(View.GONE);
							lytRetry.setVisibility(View.VISIBLE);
							lblAlert.setText(R.string.error_server);
						}
		            }
				}

				loadlista.setVisibility(View.GONE);
			} // end onPostExecute 
	        
		} // end loadFirstListView
		
	// get array data from server
	public void getDataFromServer() {

        try {

        	// get data currency
			jsonCurrency = userFunction.currency();
			
			SharedPreferences mSharedPreference = 
					PreferenceManager.getDefaultSharedPreferences(listx.getContext());

			// Both settings read as 0 when never stored.
			int value_radius = mSharedPreference.getInt("Key_RADIUS", 0);
			int city = mSharedPreference.getInt("city", 0);
	
        	// Sends the current offset, the location captured at construction, the radius, the
        	// city and tipo.
        	json = userFunction.latestOfertas(mCurrentPage, xLat, xLon, value_radius, city, tipo);

        	if (json != null){
	            
	        	JSONArray nm = json.getJSONArray("latestOfertas");
	            int num = Integer.valueOf(json.getString("totalData"));	
	            //comprueba si hay mas datos a cargar para aplicar el boton de mas o no
	            num -= 1;
	            // num below 7 means totalData is at most 7, so everything fits in the first page.
	            if (num < paramValueItemPerPage) {
	            	paramLoadmore = 0;
	            	listx.onFinishLoading(false, null);
	            }
	            // Calcular si esta en el if para mostrar el boton o no
	            if (num-paramValueItemPerPage < mCurrentPage){	            	
	            	paramLoadmore = 0;
	            }else{
	            	paramLoadmore = 1;
	            }
				// Count of rows in this response, which sizes every field array below.
				intLengthData = nm.length();
	            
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
					
					JSONObject c = nm.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
		              		
					// A missing key throws JSONException: rows parsed before it stay in
					// mPageItems, the rest of the page is dropped.
					mOfertaId[i] = c.getString("oferta_id"); 
					mTitle[i] = c.getString("title_of"); 
					mLocal[i] = c.getString("company_of");
					mDateEnd[i] = c.getString("end_date_of");
					mAfterDiscValue[i] = c.getString("after_discount_value_of");
					mStartValue[i] = c.getString("start_value_of");
					mImg[i] = c.getString("image_of");
					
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
	        
            //get currency
	        if (jsonCurrency != null){
	        	// Only the first currency entry is used; its code is stored with a leading space
	        	// in the static Utils.mCurrency, so every reader of that field sees it.
	        	JSONArray nm = jsonCurrency.getJSONArray("currency");
	            
	            JSONObject c = nm.getJSONObject(0);
	            Utils.mCurrency = " "+c.getString("code");
	        }
	        
		} catch (JSONException e) {
			
			// The parse error is only logged; json keeps the received object, so the calling task
			// treats the page as loaded with whatever rows were parsed.
			Log.i("FragmentFavoritos", "getDataFromServer: "+e);
		} // end try-catch block 
	} // end getDataFromServer
  
    
	@Override
	public void onDestroy() {
		// The adapter is detached from the list before the fragment is destroyed.
		listx.setAdapter(null);
		super.onDestroy();
	} // end onDestroy  

    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetry:
			
			if (utils.isNetworkAvailable()) {
				
				// Clears the shared response left by the failed load before fetching again.
				json = null;
				// A new task is created on each retry because an AsyncTask instance can be
				// executed only once.
				new loadFirstListView().execute();
				
			} else {
				
				lytNoResult.setVisibility(View.GONE);
				lytRetry.setVisibility(View.VISIBLE);
				lblAlert.setText(R.string.no_connection);
				
			}
			
			break;
		}
		
	} // end onClick
}
