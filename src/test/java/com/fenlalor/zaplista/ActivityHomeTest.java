package com.fenlalor.zaplista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.ApiServidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomeTest {

	private ApiServidor api;

	@Before
	public void iniciar() throws Exception {
		api = new ApiServidor();
	}

	@After
	public void parar() {
		api.parar();
	}

	@Test
	public void homeShowsLatestOffers() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		Espera.ate(() -> list.getAdapter() != null && list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals("Carregador portátil", ((TextView) row.findViewById(R.id.tituloOferta)).getText().toString());
	}
}
