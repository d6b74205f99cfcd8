package com.fenlalor.zaplista;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.ApiServidor;

/**
 * README's start: the web API stand-in, then ActivityHome as the launcher opens it under
 * Robolectric; prints the latest offers it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

	@Test
	public void iniciar() throws Exception {
		ApiServidor api = new ApiServidor();
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		Espera.ate(() -> list.getChildCount() > 0);
		System.out.println("== " + home.getTitle() + ": " + home.getResources().getStringArray(R.array.paginas)[0]);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView titulo = (TextView) row.findViewById(R.id.tituloOferta);
			// Rows without a tituloOferta view print nothing.
			if (titulo != null) {
				System.out.println(titulo.getText() + " | "
						+ ((TextView) row.findViewById(R.id.tituloLocal)).getText() + " | de "
						+ ((TextView) row.findViewById(R.id.tituloValor)).getText() + " por "
						+ ((TextView) row.findViewById(R.id.tituloDesconto)).getText() + " | até "
						+ ((TextView) row.findViewById(R.id.tituloData)).getText());
			}
		}
		api.parar();
	}
}
