/*
 * Shows a paged list of offers for the deal id carried by the host activity's intent under
 * "dealId", and hands the tapped offer's id to the host through OnDataListSelectedListener. The
 * first page loads once, when the fragment first becomes visible; later pages load when
 * PagingListView asks for more. Each load runs getDataFromServer on an AsyncTask background
 * thread, which parses rows into mPageItems and sets json and paramLoadmore. The task's
 * onPostExecute then moves those rows into mItems on the main thread and updates the views.
 * mCurrentPage is an item offset that grows by paramValueItemPerPage per extra page and is rolled
 * back when a page gets no response.
 */
package com.fenlalor.zaplista.fragments;

import android.app.Activity;
import android.content.Intent;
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

/*
 * class FragmentOferta
 * Tela para mostrar a lista de Ofertas
 *
 */
public class FragmentOferta extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    // controller JSON e AsyncTask
    private JSONObject json, jsonCurrency;
    /**
     * Set once the first load has been started, so later visibility changes do not start it again;
     * retry and refresh do not reset it.
     */
    boolean _areOfertasLoaded = false;

    // JSON Response node names
    private String[] mTitle;

    /**
     * Per-page scratch arrays, reallocated to the page's row count on each parse; the rows the
     * list shows live in the maps built from them.
     */
    private String[] mLocal;
    private String[] mDateEnd;
    private String[] mAfterDiscValue;
    private String[] mStartValue;
    private String[] mOfertaId;
    private String[] mImg;


    // ArrayList para cada item das propriedades
    private ArrayList<HashMap<String, String>> mItems;
    // Rows of the page being fetched; they join mItems, the adapter's list, on the main thread.
    private ArrayList<HashMap<String, String>> mPageItems = new ArrayList<HashMap<String, String>>();

    // Adapter Class para Ofertas
    private AdapterOfertas la;

    // Variaveis
    private int mCurrentPage = 0;
    /**
     * Offset before the last load-more advance; loadMoreListView restores it when the fetch gets
     * no response, so the same offset is requested again.
     */
    private int mPreviousPage;
    /**
     * 1 when getDataFromServer found rows past the current offset, 0 otherwise; onLoadMoreItems
     * starts a fetch only when it is 1, and it starts at 0 until a response arrives.
     */
    private int paramLoadmore = 0;
    private int intLengthData;
    /**
     * Rows per page, the step added to mCurrentPage for each extra page, and the threshold used in
     * the has-more check.
     */
    public static int paramValueItemPerPage = 7;

    // Objetos
    private PagingListView listx;
    private LinearLayout lytNoResult;
    private TextView lblNoResult, lblAlert;

    /**
     * Retry panel shown when there is no connection or no server response; lblAlert carries the
     * reason.
     */
    private LinearLayout lytRetry;
    private Button btnRetry;

    // Funcao Universal
    private UserFunctions userFunction;

    // Checa a conexao com a internet
    private Utils utils;

    //Load lista
    private ProgressWheel loadlista;

    //Id recebido pela Intent
    private String mGetDealId;

    //Swipe Refresh
    SwipeRefreshLayout swipeLayout;

    //Custom sélecteur de callback d'interface
    //Interface de retour d'appel personnalisée
    private OnDataListSelectedListener mCallback;

    // Container Activity doit implémenter cette interface
    // Activité de conteneur doit implémenter cette interface
    public interface OnDataListSelectedListener  {
        /**
         * Receives the oferta_id value of the tapped row.
         */
        public void onListSelected(String data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The first load touches loadlista and listx, so it relies on onCreateView having run
        // before the hint turns true.
        if (isVisibleToUser && !_areOfertasLoaded) {
            if (new loadFirstListView().execute().equals(AsyncTask.Status.PENDING)){
                new loadFirstListView().execute();
            }
            _areOfertasLoaded = true;
        }
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {

        // Notifica o SwipeRefreshLayout que o refresh foi concluído corretamente
        swipeLayout.setRefreshing(false);

        //Ao acabar sair da animação "swip"
        swipeLayout.destroyDrawingCache();
    }

    /**
     * Binds the views, creates the helpers and an empty mItems, and wires the retry button, row
     * clicks and paging; no data is fetched here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Receber / converter there XML em um objeto View
        View v = inflater.inflate(R.layout.fragment_lista, container, false);
        listx = (PagingListView) v.findViewById(R.id.list);

        lytNoResult = (LinearLayout) v.findViewById(R.id.lytNoResult);
        lblNoResult = (TextView) v.findViewById(R.id.lblNoResult);
        lblAlert = (TextView) v.findViewById(R.id.lblAlert);

        lytRetry = (LinearLayout) v.findViewById(R.id.lytRetry);
        btnRetry = (Button) v.findViewById(R.id.btnRetry);

        loadlista = (ProgressWheel) v.findViewById(R.id.loadlista);

        lblNoResult.setText(R.string.lbl_no_ofertas);

        // Adicionar o Click Listener ao botao Retry Listener
        btnRetry.setOnClickListener(this);

        userFunction = new UserFunctions();
        utils = new Utils(getActivity());
        // The list the adapter shows; rows only join it in the tasks' onPostExecute, on the main
        // thread.
        mItems = new ArrayList<HashMap<String, String>>();

        // Busca o id recebido pela Intent
        Intent i = getActivity().getIntent();

        // Null when the intent has no such extra; the value goes as-is to ofertasByLocais.
        mGetDealId = i.getStringExtra("dealId");

        // Cria um objeto SwipeRefreshLayout
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Configura um ouvinte para atualizar o gesto
        swipeLayout.setOnRefreshListener(this);
        //Se não tiver uma conexao com a internet
        if (!utils.isNetworkAvailable()) {
            // With no connection at creation, the retry panel replaces the empty-result panel; the
            // first load can still start later from setUserVisibleHint.
            lytNoResult.setVisibility(View.GONE);
            lytRetry.setVisibility(View.VISIBLE);
            lblAlert.setText(R.string.no_connection);
        }

        // position indexes mItems directly, so mItems must keep the same row order the adapter
        // shows.
        listx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Item da linha clicada

                HashMap<String, String> dataMap = mItems.get(position);

                // Enviar o id da oferta para a atividade
                mCallback.onListSelected(dataMap.get("oferta_id"));
                listx.setItemChecked(position, true);
            }
        });

        // Starts in the has-more state; whether a fetch really runs is decided in onLoadMoreItems
        // by paramLoadmore.
        listx.setHasMoreItems(true);
        listx.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                if (utils.isNetworkAvailable()) {
                    // Cleared first so onPostExecute sees a non-null json only when this fetch got
                    // a response.
                    json = null;
                    if (paramLoadmore == 1) {
                        new loadMoreListView().execute();
                    } else {
                        // The last response said there are no further pages, so loading finishes
                        // with false and no new rows.
                        listx.onFinishLoading(false, null);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_connection,
                            Toast.LENGTH_SHORT).show();
                    // Offline: finishes with true and no rows, and mCurrentPage is left unchanged,
                    // so a later scroll asks for the same offset.
                    listx.onFinishLoading(true, null);
                }

            }
        });

        // Inflate o layout para o fragmento
        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Este tornará toda atividade anfitriã deve implementar a interface de retorno de chamada ou jogará ClassCastException
        // Esta torna-se a atividade de acolhimento deve implementar interface callback ou lançará ClassCastException
        try {
            // The host activity must implement OnDataListSelectedListener, otherwise attaching
            // fails with a ClassCastException naming the activity.
            mCallback = (OnDataListSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Runs on the tasks' background threads. Fetches the currency and the offers page starting at
     * offset mCurrentPage, then fills mPageItems and sets paramLoadmore. json stays null when the
     * offers call returns null, which the callers treat as a server error.
     */
    public void getDataFromServer() {
        try {
            // Getting JSON from URL
            jsonCurrency = userFunction.currency();
            json = userFunction.ofertasByLocais(mGetDealId, mCurrentPage);
            if (json != null) {
                JSONArray dataDealsArray = json.getJSONArray("ofertasByLocais");

                // Total Data
                int mCountTotal = Integer.valueOf(json
                        .getString("totalData"));
                // Has-more check with totalData 20 and 7 per page: 20-1 is 19, not under 7; 19-7
                // is 12; offsets 0 and 7 are not above 12, so paramLoadmore is 1, while offset 14
                // is, so it becomes 0 after the third page. With totalData 5, 4 is under 7 and
                // paging ends at once.
                mCountTotal--;
                if (mCountTotal < paramValueItemPerPage) {
                    paramLoadmore = 0;
                    listx.onFinishLoading(false, null);
                }
                mCountTotal -= paramValueItemPerPage;

                // Verificar propriedade mais
                if (mCountTotal < mCurrentPage) {
                    paramLoadmore = 0;
                } else {
                    paramLoadmore = 1;
                }

                // Get Length data from JSON array
                intLengthData = dataDealsArray.length();
                // Sized to this page's rows, so no value from an earlier page carries over.
                mOfertaId = new String[intLengthData];
                mTitle = new String[intLengthData];
                mLocal = new String[intLengthData];
                mDateEnd = new String[intLengthData];
                mAfterDiscValue = new String[intLengthData];
                mStartValue = new String[intLengthData];
                mImg = new String[intLengthData];

                // Percorrendo todas as linhas dentro LISTAS array
                for (int i = 0; i < intLengthData; i++) {
                    JSONObject ofertasObject = dataDealsArray.getJSONObject(i);
                    // Each row becomes a map keyed by the JSON field names; the click handler
                    // reads oferta_id back from it.
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Armazenar JSON item em uma variável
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

                    // Rows go to mPageItems rather than mItems because this runs off the main
                    // thread; onPostExecute moves them over.
                    mPageItems.add(map);
                }
            }
            if (jsonCurrency != null) {
                JSONArray currencyArray = jsonCurrency.getJSONArray("currency");

                // Only the first currency entry is used; its code, with a leading space, is stored
                // in the static Utils.mCurrency.
                JSONObject moedaObject = currencyArray.getJSONObject(0);
                Utils.mCurrency = " " + moedaObject.getString("code");
            }
        } catch (JSONException e) {
            // A parse error is only logged: rows already added to mPageItems stay, and json keeps
            // the response, so the callers treat the load as successful.
            Log.i("FragmentFavoritos", "getDataFromServer: " + e);
        }
    }


    @Override
    public void onDestroy() {
        // Detaches the adapter before the fragment is destroyed.
        listx.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRetry:
                if (utils.isNetworkAvailable()) {
                    json = null;
                    // Reruns the first load at the current offset; rows from earlier loads stay in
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

    private class loadMoreListView extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Remembers the offset so a failed page can be rolled back, then advances by one page,
            // for example from 0 to 7.
            mPreviousPage = mCurrentPage;
            mCurrentPage = mCurrentPage + paramValueItemPerPage;
            getDataFromServer();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Merged before the isAdded check, so fetched rows are kept even when the views are
            // not updated.
            mItems.addAll(mPageItems);
            mPageItems.clear();
            // The user may have left while the page was fetched; getActivity() is null then.
            if (!FragmentOferta.this.isAdded()) {
                return;
            }
            if (json != null) {
                // Keeps the scroll position at the first visible row.
                int currentPosition = listx.getFirstVisiblePosition();
                lytRetry.setVisibility(View.GONE);
                la = new AdapterOfertas(getActivity(), mItems);
                // A new adapter is built each time but attached only when the list has none, so
                // the first attached adapter stays in place.
                if (listx.getAdapter() == null) {
                    listx.setAdapter(la);
                }
                listx.setSelectionFromTop(currentPosition, 0);
                // Passes the whole mItems list, not just this page.
                listx.onFinishLoading(true, mItems);
            } else {
                // No response: the offset goes back so the next load-more asks for the same page.
                mCurrentPage = mPreviousPage;
                Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                listx.onFinishLoading(true, null);
            }
            // The progress wheel is hidden on both outcomes, but not when the fragment has already
            // left.
            loadlista.setVisibility(View.GONE);
        }
    }

    private class loadFirstListView extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Shows the progress wheel until onPostExecute hides it.
            loadlista.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Fetches without advancing mCurrentPage, unlike the load-more task.
            getDataFromServer();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            mItems.addAll(mPageItems);
            mPageItems.clear();
            if (FragmentOferta.this.isAdded()) {
                // Three outcomes: rows present shows the list; a response with no rows shows the
                // no-offers panel; no response shows the retry panel with a server error.
                if (mItems.size() != 0) {
                    lytRetry.setVisibility(View.GONE);
                    lytNoResult.setVisibility(View.GONE);
                    listx.setVisibility(View.VISIBLE);
                    la = new AdapterOfertas(getActivity(), mItems);
                    if (listx.getAdapter() == null) {
                        listx.setAdapter(la);
                    }
                } else {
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
            // Hidden even when the fragment is no longer added.
            loadlista.setVisibility(View.GONE);
        }
    }

}
