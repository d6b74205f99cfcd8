/*
 * Shows a place's details and like state, and lists the place's offers through the FragmentOferta
 * in its layout. The id comes from the Utils.dealId extra. The detail fetch fills the labels and
 * the image, and showLikes sets the like count, the button text and the liked flag. A button tap
 * sends a like or an unlike depending on that flag, and the answer goes through showLikes again,
 * so the flag follows the last answer that parsed. A tapped offer opens ActivityOferta.
 */
package com.fenlalor.zaplista;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlalor.zaplista.fragments.FragmentOferta;
import com.fenlalor.zaplista.libraries.UserFunctions;
import com.fenlalor.zaplista.utils.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one place, loaded by the id under Utils.dealId, lets the user like or unlike it, and
 * lists its offers in FragmentOferta.
 */
public class ActivityLocal extends ActionBarActivity implements
		FragmentOferta.OnDataListSelectedListener, View.OnClickListener {

	private UserFunctions userFunction;
	private Utils utils;
	private String mLocalId;
	private boolean liked;
	private TextView lblAlert, lblTitulo, lblCategoria, lblEndereco, lblHora, lblTelefone, lblUrl,
			lblDescricao, lblCurtidas;
	private ImageView imgLocal;
	private Button btnCurtir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lblAlert = (TextView) findViewById(R.id.lblAlert);
		imgLocal = (ImageView) findViewById(R.id.imgLocal);
		lblTitulo = (TextView) findViewById(R.id.lblTitulo);
		lblCategoria = (TextView) findViewById(R.id.lblCategoria);
		lblEndereco = (TextView) findViewById(R.id.lblEndereco);
		lblHora = (TextView) findViewById(R.id.lblHora);
		lblTelefone = (TextView) findViewById(R.id.lblTelefone);
		lblUrl = (TextView) findViewById(R.id.lblUrl);
		lblDescricao = (TextView) findViewById(R.id.lblDescricao);
		lblCurtidas = (TextView) findViewById(R.id.lblCurtidas);
		btnCurtir = (Button) findViewById(R.id.btnCurtir);
		btnCurtir.setOnClickListener(this);

		userFunction = new UserFunctions();
		utils = new Utils(this);
		// Set before any task starts, since both loadLocal and likeLocal send it.
		mLocalId = getIntent().getStringExtra(Utils.dealId);

		// the layout's FragmentOferta has its views now; its list loads when it is shown
		getSupportFragmentManager().findFragmentById(R.id.fragOferta).setUserVisibleHint(true);

		if (utils.isNetworkAvailable()) {
			new loadLocal().execute();
		} else {
			lblAlert.setVisibility(View.VISIBLE);
			lblAlert.setText(R.string.no_connection);
		}
	}

	private class loadLocal extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... unused) {
			return userFunction.localDetail(mLocalId);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					// Only the first element of the detail array is used. An empty array makes
					// getJSONObject(0) throw, which ends in the server-error alert.
					JSONObject local = json.getJSONArray(userFunction.array_local_detail)
							.getJSONObject(0);
					getSupportActionBar().setTitle(local.getString(userFunction.key_locais_title));
					lblTitulo.setText(local.getString(userFunction.key_locais_title));
					lblCategoria.setText(local.getString(userFunction.key_category_name));
					lblEndereco.setText(local.getString(userFunction.key_locais_address));
					lblHora.setText(local.getString(userFunction.key_locais_hora));
					lblTelefone.setText(local.getString(userFunction.key_locais_telefone));
					lblUrl.setText(local.getString(userFunction.key_locais_url));
					lblDescricao.setText(local.getString(userFunction.key_locais_desc));
					// The image name from the detail is appended to the fixed server path, and
					// Picasso shows R.drawable.image_load until the image loads.
					Picasso.with(ActivityLocal.this)
							.load("http://app-host.example/app/" + local.getString(userFunction.key_locais_image))
							.placeholder(R.drawable.image_load).into(imgLocal);
					showLikes(local);
					return;
				} catch (JSONException e) {
					Log.i("ActivityLocal", "loadLocal: " + e);
				}
			}
			// Reached on a null answer or any missing key; both are shown as a server error in
			// lblAlert.
			lblAlert.setVisibility(View.VISIBLE);
			lblAlert.setText(R.string.error_server);
		}
	}

	// the place's detail and the like / unlike answers carry "liked" and "total_likes"
	private void showLikes(JSONObject o) throws JSONException {
		// Only the exact string "1" counts as liked. The label is singular for totals "0" and "1"
		// and plural otherwise, so "2" gives "2 curtidas".
		liked = o.getString(userFunction.key_liked).equals("1");
		String total = o.getString(userFunction.key_total_likes);
		lblCurtidas.setText(total + (total.equals("0") || total.equals("1") ? " curtida" : " curtidas"));
		btnCurtir.setText(liked ? R.string.descurtir : R.string.curtir);
		// Enabling the button here releases the lock that onClick sets while a request is out.
		btnCurtir.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		if (!utils.isNetworkAvailable()) {
			Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
			return;
		}
		// The button stays disabled until an answer arrives, so a second tap cannot send another
		// request based on the same stale liked flag.
		btnCurtir.setEnabled(false);
		new likeLocal().execute();
	}

	private class likeLocal extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... unused) {
			// liked is read when the task runs: true sends unlikeLocal, false sends likeLocal.
			return liked ? userFunction.unlikeLocal(mLocalId) : userFunction.likeLocal(mLocalId);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				if (json != null) {
					showLikes(json);
					return;
				}
			} catch (JSONException e) {
				Log.i("ActivityLocal", "likeLocal: " + e);
			}
			// On a null answer or a JSON error the like state is unchanged, and the button is
			// re-enabled so the user can try again.
			btnCurtir.setEnabled(true);
			Toast.makeText(ActivityLocal.this, R.string.error_server, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onListSelected(String ofertaId) {
		// Uses the same extra key as ActivityHome, which is the key ActivityOferta reads.
		Intent i = new Intent(this, ActivityOferta.class);
		i.putExtra("oferta_id", ofertaId);
		startActivity(i);
		overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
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
