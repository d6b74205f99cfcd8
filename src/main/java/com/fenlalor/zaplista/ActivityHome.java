/*
 * Builds the tabbed start screen: a ViewPager tied to the TabLayout, with the latest offers on
 * page 0 and one category page for each further entry of R.array.paginas. A search box sends its
 * submitted query to ActivitySearch. Each offer page reports a tapped offer through
 * onListSelected, which opens ActivityOferta. onCreate also stores the application context in a
 * static field, which the static location, type and device-id helpers used by other screens depend
 * on. It then starts a background GCM registration.
 */
package com.fenlalor.zaplista;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlalor.zaplista.fragments.FragmentOfertas;
import com.fenlalor.zaplista.fragments.FragmentOfertasCat1;
import com.fenlalor.zaplista.fragments.FragmentOfertasCat2;
import com.fenlalor.zaplista.fragments.FragmentOfertasCat3;
import com.fenlalor.zaplista.fragments.FragmentOfertasCat4;
import com.fenlalor.zaplista.libraries.UserFunctions;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.UUID;

/**
 * The start screen: the latest offers and the four category pages, search, favourites, and the
 * GCM registration.
 */
public class ActivityHome extends ActionBarActivity implements
		FragmentOfertas.OnDataListSelectedListener,
		FragmentOfertasCat1.OnDataListSelectedListener,
		FragmentOfertasCat2.OnDataListSelectedListener,
		FragmentOfertasCat3.OnDataListSelectedListener,
		FragmentOfertasCat4.OnDataListSelectedListener {

	/** The application, for the static readings below. */
	private static Context contexto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Until an ActivityHome has been created this field is null, and lastLocation and tipo
		// return their empty defaults (no location, empty type).
		contexto = getApplicationContext();
		setContentView(R.layout.activity_home);
		getSupportActionBar().setElevation(0);

		final String[] paginas = getResources().getStringArray(R.array.paginas);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// All pages are created with the first, so a category page has its views before
		// setUserVisibleHint(true) makes it load.
		pager.setOffscreenPageLimit(paginas.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Positions 1 to 4 give the category fragments. Position 0, and any position past
				// 4 if the array grows longer, gives another FragmentOfertas.
				switch (position) {
				case 1:
					return new FragmentOfertasCat1();
				case 2:
					return new FragmentOfertasCat2();
				case 3:
					return new FragmentOfertasCat3();
				case 4:
					return new FragmentOfertasCat4();
				default:
					return new FragmentOfertas();
				}
			}

			@Override
			public int getCount() {
				return paginas.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return paginas[position];
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

		new registerGcm().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_home, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.buscar).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent i = new Intent(ActivityHome.this, ActivitySearch.class);
				// The query is passed as the "b" extra, the same key ActivityFiltro uses when it
				// reopens a search.
				i.putExtra("b", query);
				startActivity(i);
				overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.favoritos) {
			startActivity(new Intent(this, ActivityFavoritos.class));
			overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListSelected(String ofertaId) {
		Intent i = new Intent(this, ActivityOferta.class);
		// ActivityOferta reads the id back from "oferta_id".
		i.putExtra("oferta_id", ofertaId);
		startActivity(i);
		overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
	}

	/** Latitude of the last location fix, 0 when there is none. */
	public static double pLatitude() {
		Location location = lastLocation();
		return location == null ? 0 : location.getLatitude();
	}

	/** Longitude of the last location fix, 0 when there is none. */
	public static double pLongitude() {
		Location location = lastLocation();
		return location == null ? 0 : location.getLongitude();
	}

	/**
	 * Takes the newest fix, by getTime, from the last known location of every enabled provider.
	 * For example, a GPS fix at time 1000 and a network fix at time 1500 gives the network one.
	 * Returns null when no provider has a fix or the context is not yet set.
	 */
	private static Location lastLocation() {
		if (contexto == null) {
			return null;
		}
		LocationManager lm = (LocationManager) contexto.getSystemService(LOCATION_SERVICE);
		Location newest = null;
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/** The type chosen in the filter; empty means every type. */
	public static String tipo() {
		if (contexto == null) {
			return "";
		}
		return PreferenceManager.getDefaultSharedPreferences(contexto).getString("tipo", "");
	}

	/** An id for this device that stays the same across starts, made from its build data. */
	public static String getUniquePsuedoID() {
		// The six build strings are concatenated and hashed. String.hashCode is defined by Java,
		// so the same device produces the same text on every start.
		String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER
				+ Build.MODEL + Build.PRODUCT;
		// Each int hash is widened to a long for one half of the UUID, so a negative hash fills
		// the top 32 bits of that half with ones.
		return new UUID(device.hashCode(), Build.SERIAL.hashCode()).toString();
	}

	// registers this device for GCM and sends the id to the server
	private class registerGcm extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// Registration runs on every create of this activity. The registration id and the
				// device id are sent to the server, and an IOException is only logged, with no
				// retry.
				String regId = GoogleCloudMessaging.getInstance(ActivityHome.this)
						.register(UserFunctions.SENDER_ID);
				new UserFunctions().registerIdGcm(regId, getUniquePsuedoID());
			} catch (IOException e) {
				Log.i("ActivityHome", "registerGcm: " + e);
			}
			return null;
		}
	}

}
