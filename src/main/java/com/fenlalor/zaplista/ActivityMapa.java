/*
 * Places a marker on a Google map for each place the server returns for the keyword in the
 * Utils.keywordSeach extra. The user's position is read once in onCreate from ActivityHome. The
 * map is requested asynchronously, and only onMapReady centres it and starts the fetch, so the map
 * field is set before any marker is added. The fetch sends the keyword, that position and the
 * saved radius, city and type.
 */
package com.fenlalor.zaplista;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.fenlalor.zaplista.libraries.UserFunctions;
import com.fenlalor.zaplista.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The places around the user for the keyword under Utils.keywordSeach, one marker each, with the
 * radius, city and type of the filter.
 */
public class ActivityMapa extends ActionBarActivity implements OnMapReadyCallback {

	private UserFunctions userFunction;
	private String keyword;
	private GoogleMap mapa;
	private double xLat, xLon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);
		keyword = getIntent().getStringExtra(Utils.keywordSeach);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(keyword);

		userFunction = new UserFunctions();
		// With no fix, or before any ActivityHome has been created, these are 0, 0, and the map
		// centres there.
		xLat = ActivityHome.pLatitude();
		xLon = ActivityHome.pLongitude();
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mapa = map;
		// Zoom 13 on the position read in onCreate; a later change of location is not followed.
		mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(xLat, xLon), 13));
		if (new Utils(this).isNetworkAvailable()) {
			new loadLocais().execute();
		} else {
			Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
		}
	}

	private class loadLocais extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... unused) {
			// Radius and city default to 0 when no filter has been saved, and the city id is sent
			// as a string.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityMapa.this);
			// spaces are sent encoded, as FragmentSearch does
			return userFunction.aroundYou(keyword.replace(" ", "%20"), xLat, xLon,
					prefs.getInt("Key_RADIUS", 0), String.valueOf(prefs.getInt("city", 0)),
					ActivityHome.tipo());
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					// Each place becomes one marker titled with its name. A JSON error part-way
					// through leaves the markers already added and still shows the server error.
					JSONArray locais = json.getJSONArray(userFunction.array_around_you);
					for (int i = 0; i < locais.length(); i++) {
						JSONObject local = locais.getJSONObject(i);
						mapa.addMarker(new MarkerOptions()
								.position(new LatLng(local.getDouble(userFunction.key_locais_lat),
										local.getDouble(userFunction.key_locais_lng)))
								.title(local.getString(userFunction.key_locais_title)));
					}
					// Returning skips the toast below, which is reached on a null answer or a JSON
					// error.
					return;
				} catch (JSONException e) {
					Log.i("ActivityMapa", "loadLocais: " + e);
				}
			}
			Toast.makeText(ActivityMapa.this, R.string.error_server, Toast.LENGTH_SHORT).show();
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
