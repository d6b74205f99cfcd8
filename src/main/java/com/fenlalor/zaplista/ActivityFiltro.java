/*
 * Loads the saved filter from the default SharedPreferences into the radius field, the order radio
 * group and the type spinner. It then fills the city list with an "all cities" row and fetches the
 * remaining cities from the server. The apply button writes all four values back in one commit,
 * reopens the search if the activity was started from one, and closes. The adapter, the
 * checked-position lookup in onClick and the fetch that appends rows all share the same city list.
 */
package com.fenlalor.zaplista;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenlalor.zaplista.adapters.AdapterCidades;
import com.fenlalor.zaplista.libraries.UserFunctions;
import com.fenlalor.zaplista.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Saves the radius (Key_RADIUS), order (KEY_ORDEM), city (city) and type (tipo) that the lists
 * read. Opened from a search ("caminho" = "busca"), it reopens the search for "pegabusca".
 */
public class ActivityFiltro extends ActionBarActivity implements View.OnClickListener {

	// KEY_ORDEM 0, 1, 2: distance, title, likes, as FragmentSearch reads it
	private static final int[] ORDENS = { R.id.rbDistancia, R.id.rbTitulo, R.id.rbCurtidas };

	private UserFunctions userFunction;
	private SharedPreferences prefs;
	private ArrayList<HashMap<String, String>> mCidades;
	private AdapterCidades adapter;
	private ListView listCidades;
	private EditText edtRaio;
	private RadioGroup rgOrdem;
	private Spinner spTipo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filtro);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		userFunction = new UserFunctions();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edtRaio = (EditText) findViewById(R.id.edtRaio);
		rgOrdem = (RadioGroup) findViewById(R.id.rgOrdem);
		spTipo = (Spinner) findViewById(R.id.spTipo);
		listCidades = (ListView) findViewById(R.id.listCidades);
		findViewById(R.id.btnAplicar).setOnClickListener(this);

		edtRaio.setText(String.valueOf(prefs.getInt("Key_RADIUS", 0)));
		// The saved order is an index into ORDENS. onClick stores the checked button's position
		// inside the group, so the buttons in the layout must sit in the same order as ORDENS.
		rgOrdem.check(ORDENS[prefs.getInt("KEY_ORDEM", 0)]);
		// the first type, "Todos", is saved as the empty tipo
		spTipo.setSelection(Math.max(0, Arrays.asList(
				getResources().getStringArray(R.array.tipos)).indexOf(prefs.getString("tipo", ""))));

		// Row 0 is the "all cities" entry with id "0", the same value the "city" preference
		// defaults to, so it stays checked when nothing has been saved.
		mCidades = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> todas = new HashMap<String, String>();
		todas.put(userFunction.key_cidade_id, "0");
		todas.put(userFunction.key_cidade_nome, getString(R.string.todas_cidades));
		mCidades.add(todas);
		adapter = new AdapterCidades(this, mCidades);
		listCidades.setAdapter(adapter);
		listCidades.setItemChecked(0, true);

		if (new Utils(this).isNetworkAvailable()) {
			new loadCidades().execute();
		} else {
			Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
		}
	}

	private class loadCidades extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... unused) {
			return userFunction.cidade_list();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					JSONArray cidades = json.getJSONArray(userFunction.array_cidade_list);
					// The saved city id is compared as a string with each server id. For example,
					// a saved 12 matches a row whose id is "12", and that row is checked at its
					// position in mCidades. That position is one past its index in the server
					// array because of the "all cities" row.
					String salva = String.valueOf(prefs.getInt("city", 0));
					for (int i = 0; i < cidades.length(); i++) {
						JSONObject c = cidades.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(userFunction.key_cidade_id, c.getString(userFunction.key_cidade_id));
						map.put(userFunction.key_cidade_nome, c.getString(userFunction.key_cidade_nome));
						mCidades.add(map);
						if (salva.equals(map.get(userFunction.key_cidade_id))) {
							listCidades.setItemChecked(mCidades.size() - 1, true);
						}
					}
					adapter.notifyDataSetChanged();
					// Returning here skips the error toast below, which a null answer or any JSON
					// error falls through to.
					return;
				} catch (JSONException e) {
					Log.i("ActivityFiltro", "loadCidades: " + e);
				}
			}
			Toast.makeText(ActivityFiltro.this, R.string.error_server, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		String raio = edtRaio.getText().toString();
		// getCheckedItemPosition is -1 when no row is checked; in that case, as with row 0, city 0
		// is saved.
		int cidade = listCidades.getCheckedItemPosition();
		// An empty radius saves 0, and spinner position 0 saves the empty tipo that
		// ActivityHome.tipo() treats as every type. commit writes synchronously, so the search
		// started below already reads the new values.
		prefs.edit()
				.putInt("Key_RADIUS", raio.length() == 0 ? 0 : Integer.parseInt(raio))
				.putInt("KEY_ORDEM", rgOrdem.indexOfChild(findViewById(rgOrdem.getCheckedRadioButtonId())))
				.putInt("city", cidade < 0 ? 0 : Integer.parseInt(mCidades.get(cidade).get(userFunction.key_cidade_id)))
				.putString("tipo", spTipo.getSelectedItemPosition() == 0 ? "" : spTipo.getSelectedItem().toString())
				.commit();

		// Only a filter opened with "caminho" = "busca" restarts ActivitySearch, passing back the
		// query it received under "pegabusca" as "b". In every case this activity finishes.
		if ("busca".equals(getIntent().getStringExtra("caminho"))) {
			Intent i = new Intent(this, ActivitySearch.class);
			i.putExtra("b", getIntent().getStringExtra("pegabusca"));
			startActivity(i);
			overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
		}
		finish();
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
