/*
 * Shows search results for a keyword taken either from a system search intent or from the "b"
 * extra, setting it as the action bar title and passing it to a FragmentSearch through its
 * arguments under utils.keywordSeach. Picking a result opens ActivityLocal with the chosen id. The
 * menu offers going up, a map of the results and a filter screen. The map option depends on xLat:
 * zero means no position, so a Snackbar offers to open ActivityHome and the location settings
 * instead. Every screen change here uses the R.anim.nenhum animation pair for both directions.
 */
package com.fenlalor.zaplista;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenlalor.zaplista.fragments.FragmentSearch;
import com.fenlalor.zaplista.utils.Utils;

public class ActivitySearch extends ActionBarActivity implements FragmentSearch.OnSearchListSelectedListener {

	private String keyword = "";
	private ActionBar actionbar;
	private Utils utils;
	/**
	 * Read from ActivityHome once, when this activity object is constructed, and never refreshed,
	 * so a position obtained later does not change the map check until the activity is recreated.
	 */
	double xLat = ActivityHome.pLatitude();
	private CoordinatorLayout coordinatorLayout;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.actionbar_lista, menu);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		utils = new Utils(this);

		Intent intent = getIntent();

		// System search delivers the text under SearchManager.QUERY; any other launcher must pass
		// it as the "b" extra.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			keyword = intent.getStringExtra(SearchManager.QUERY);

		} else {

			keyword = intent.getStringExtra("b");

		}

		actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(keyword);

		getSupportActionBar().setElevation(0);

		Bundle args = new Bundle();
		args.putString(utils.keywordSeach, keyword);
		FragmentSearch fragObjList = new FragmentSearch();
		fragObjList.setArguments(args);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.frame_content, fragObjList).commit();
	}

	@Override
	public void onListSelected(String mIdSelected) {

		Intent i = new Intent(ActivitySearch.this, ActivityLocal.class);
		// The selected id is passed under the utils.dealId key.
		i.putExtra(utils.dealId, mIdSelected);
		startActivity(i);
		this.overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno;

		switch (item.getItemId()) {

		case android.R.id.home: {
			finish();
			overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
			retorno = true;
			break;
		}

		case R.id.mapas: {

			if (xLat == 0) {

				Snackbar snackbar = Snackbar
						.make(coordinatorLayout,
								"Ative o GPS para usar o mapa",
								Snackbar.LENGTH_LONG)
						.setAction("ATIVAR", new View.OnClickListener() {

							@Override
							public void onClick(View view) {

								// ActivityHome is started first and the location settings on top
								// of it, then this screen finishes, so leaving the settings
								// returns to ActivityHome.
								Intent homeIntent = new Intent(
										ActivitySearch.this, ActivityHome.class);
								startActivity(homeIntent);
								overridePendingTransition(R.anim.nenhum,
										R.anim.nenhum);
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);

								ActivitySearch.this.finish();

							}
						});

				snackbar.setActionTextColor(Color.parseColor("#359AFF"));
				snackbar.show();

				retorno = true;
				break;

			} else {

				// The map gets the keyword under utils.keywordSeach, the same key used for the
				// fragment arguments.
				Intent i = new Intent(this, ActivityMapa.class);
				i.putExtra(utils.keywordSeach, keyword);
				startActivity(i);
				this.overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
				retorno = true;
				break;
			}

		
		}

		case R.id.mfiltro: {

			// The filter screen gets "busca" under "caminho" and the current keyword under
			// "pegabusca"; this activity then finishes.
			Intent ii = new Intent(this, ActivityFiltro.class);
			ii.putExtra("caminho", "busca");
			ii.putExtra("pegabusca", keyword);
			startActivity(ii);
			this.overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
			finish();
			retorno = true;
			break;

		}
		default:
			// Items not handled above go to the superclass, and its result is returned.
			retorno = super.onOptionsItemSelected(item);
		}

		return retorno;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nenhum, R.anim.nenhum);
	}

}
