/*
 * Fetches one offer's detail by the "oferta_id" extra and fills the labels and image from the
 * first element of the detail array. The background task stores the answer in the json field, and
 * onPostExecute reads it on the main thread. That field is the only hand-off between the two
 * steps. Without a network, the alert label says so and nothing is fetched.
 */
package com.fenlalor.zaplista;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlalor.zaplista.libraries.UserFunctions;
import com.fenlalor.zaplista.utils.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one offer, loaded by the "oferta_id" extra.
 */
public class ActivityOferta extends ActionBarActivity {

	/**
	 * Holds the last answer between doInBackground and onPostExecute.
	 */
	private UserFunctions userFunction;
	private JSONObject json;
	private String mOfertaId;
	private TextView lblAlert, lblTitulo, lblEmpresa, lblValor, lblValorDesconto, lblDesconto,
			lblData, lblDescricao, lblRegulamento;
	private ImageView imgOferta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oferta);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lblAlert = (TextView) findViewById(R.id.lblAlert);
		imgOferta = (ImageView) findViewById(R.id.imgOferta);
		lblTitulo = (TextView) findViewById(R.id.lblTitulo);
		lblEmpresa = (TextView) findViewById(R.id.lblEmpresa);
		lblValor = (TextView) findViewById(R.id.lblValor);
		lblValorDesconto = (TextView) findViewById(R.id.lblValorDesconto);
		lblDesconto = (TextView) findViewById(R.id.lblDesconto);
		lblData = (TextView) findViewById(R.id.lblData);
		lblDescricao = (TextView) findViewById(R.id.lblDescricao);
		lblRegulamento = (TextView) findViewById(R.id.lblRegulamento);
		// The paint flag strikes through the start value, which is shown beside the discounted
		// value.
		lblValor.setPaintFlags(lblValor.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		userFunction = new UserFunctions();
		// A missing extra leaves mOfertaId null, and it is passed to ofertaDetail as is.
		mOfertaId = getIntent().getStringExtra("oferta_id");

		if (new Utils(this).isNetworkAvailable()) {
			new loadOferta().execute();
		} else {
			lblAlert.setVisibility(View.VISIBLE);
			lblAlert.setText(R.string.no_connection);
		}
	}

	private class loadOferta extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			json = userFunction.ofertaDetail(mOfertaId);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// no answer, or an unknown offer (an empty array), shows the server error
			if (json != null) {
				try {
					JSONObject o = json.getJSONArray(userFunction.array_oferta_detail).getJSONObject(0);
					getSupportActionBar().setTitle(o.getString(userFunction.key_ofertas_title));
					lblTitulo.setText(o.getString(userFunction.key_ofertas_title));
					lblEmpresa.setText(o.getString(userFunction.key_ofertas_company));
					// Values are shown as sent, prefixed with "R$ ". A discount value of "30"
					// becomes "-30%".
					lblValor.setText("R$ " + o.getString(userFunction.key_ofertas_start_value));
					lblValorDesconto.setText("R$ " + o.getString(userFunction.key_ofertas_after_disc_value));
					lblDesconto.setText("-" + o.getString(userFunction.key_ofertas_disc) + "%");
					lblData.setText(o.getString(userFunction.key_ofertas_date_end));
					lblDescricao.setText(o.getString(userFunction.key_ofertas_desc));
					lblRegulamento.setText(o.getString(userFunction.key_ofertas_reg));
					// The image name from the detail is appended to the fixed server path, and
					// R.drawable.image_load shows until the image arrives.
					Picasso.with(ActivityOferta.this)
							.load("http://app-host.example/app/" + o.getString(userFunction.key_ofertas_image))
							.placeholder(R.drawable.image_load).into(imgOferta);
					// Returning skips the error alert below. If a key is missing after some labels
					// are set, those labels stay filled alongside the alert.
					return;
				} catch (JSONException e) {
					Log.i("ActivityOferta", "loadOferta: " + e);
				}
			}
			lblAlert.setVisibility(View.VISIBLE);
			lblAlert.setText(R.string.error_server);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
	}

}
