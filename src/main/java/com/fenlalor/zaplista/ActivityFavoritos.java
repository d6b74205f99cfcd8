/*
 * Hosts FragmentFavoritos in the shared list layout and acts as its selection listener. The
 * fragment reports the chosen place's id, and this activity passes that id to ActivityLocal under
 * Utils.dealId. The up button and every transition use the same R.anim.nenhum pair.
 */
package com.fenlalor.zaplista;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenlalor.zaplista.fragments.FragmentFavoritos;
import com.fenlalor.zaplista.fragments.FragmentSearch;
import com.fenlalor.zaplista.utils.Utils;

/**
 * The places this device liked, in FragmentFavoritos; a tap opens the place.
 */
public class ActivityFavoritos extends ActionBarActivity implements
		FragmentSearch.OnSearchListSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.frame_content, new FragmentFavoritos()).commit();
	}

	@Override
	public void onListSelected(String dealId) {
		// ActivityLocal reads the id back from the same Utils.dealId key, so the two keys must
		// stay in step.
		Intent i = new Intent(this, ActivityLocal.class);
		i.putExtra(Utils.dealId, dealId);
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

}
