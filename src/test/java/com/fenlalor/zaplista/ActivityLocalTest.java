/*
 * Robolectric tests of a place's screen, its like button and the favourites list. Each test gets a
 * fresh ApiServidor, and a home screen is built first so the favourites menu item can be clicked.
 * abrir treats the like button becoming enabled as the sign that the place has loaded, and the
 * tests wait for the same sign after each click.
 */
package com.fenlalor.zaplista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlalor.zaplista.libraries.UserFunctions;
import com.fenlalor.zaplista.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import api.ApiServidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityLocalTest {

	private ApiServidor api;
	private ActivityHome home;

	@Before
	public void iniciar() throws Exception {
		api = new ApiServidor();
		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
	}

	@After
	public void parar() {
		api.parar();
	}

	private static ActivityLocal abrir(String id) {
		ActivityLocal local = Robolectric.buildActivity(ActivityLocal.class,
				new Intent().putExtra(Utils.dealId, id)).setup().get();
		View curtir = local.findViewById(R.id.btnCurtir);
		Espera.ate(() -> curtir.isEnabled());
		return local;
	}

	private static String texto(ActivityLocal local, int id) {
		return ((TextView) local.findViewById(id)).getText().toString();
	}

	@Test
	public void placeShowsItsDetailAndOnlyItsOffers() {
		ActivityLocal local = abrir("1");
		assertEquals("Pizzaria Bella Napoli", texto(local, R.id.lblTitulo));
		assertEquals("Rua Barão de Jaguara, 100", texto(local, R.id.lblEndereco));
		ListView list = (ListView) local.findViewById(R.id.list);
		Espera.ate(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("Calzone", "Pizza grande + refrigerante"), Telas.textos(list, R.id.tituloOferta));

		// Row 0 is Calzone, so its offer id, 7, must be in the intent.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(local).getNextStartedActivity();
		assertEquals(ActivityOferta.class.getName(), intent.getComponent().getClassName());
		assertEquals("7", intent.getStringExtra("oferta_id"));
	}

	@Test
	public void likeThenUnlikeChangesCountAndServer() throws Exception {
		ActivityLocal local = abrir("1");
		View curtir = local.findViewById(R.id.btnCurtir);
		assertEquals("12 curtidas", texto(local, R.id.lblCurtidas));

		// Liking raises the count from 12 to 13 and switches the label to descurtir.
		curtir.performClick();
		Espera.ate(() -> curtir.isEnabled());
		assertEquals("13 curtidas", texto(local, R.id.lblCurtidas));
		assertEquals(local.getString(R.string.descurtir), texto(local, R.id.btnCurtir));
		// Reads the place back through UserFunctions, so the like is checked on the server and not
		// just in the view.
		JSONObject servidor = new UserFunctions().localDetail("1").getJSONArray("localDetail").getJSONObject(0);
		assertEquals("1", servidor.getString("liked"));

		curtir.performClick();
		Espera.ate(() -> curtir.isEnabled());
		assertEquals("12 curtidas", texto(local, R.id.lblCurtidas));
		servidor = new UserFunctions().localDetail("1").getJSONArray("localDetail").getJSONObject(0);
		// Unliking returns both the screen and the server to 12 likes, with liked set to 0.
		assertEquals("0", servidor.getString("liked"));
		assertEquals("12", servidor.getString("total_likes"));
	}

	private ActivityFavoritos favoritos() {
		// Opens favourites through the home screen's menu and builds the started activity from its
		// intent.
		shadowOf(home).clickMenuItem(R.id.favoritos);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityFavoritos.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityFavoritos.class, intent).setup().get();
	}

	@Test
	public void favouritesListTheLikedPlaces() {
		// Likes two places through their own screens. The list is then compared in its own order,
		// which is not the order they were liked in.
		for (String id : new String[] { "5", "2" }) {
			View curtir = abrir(id).findViewById(R.id.btnCurtir);
			curtir.performClick();
			Espera.ate(() -> curtir.isEnabled());
		}

		ActivityFavoritos favoritos = favoritos();
		ListView list = (ListView) favoritos.findViewById(R.id.list);
		Espera.ate(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("Bar do Alemão", "Cantina do Porto"), Telas.textos(list, R.id.lblTitle));

		// Row 1 is Cantina do Porto, so its place id, 2, is passed under Utils.dealId.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(favoritos).getNextStartedActivity();
		assertEquals(ActivityLocal.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra(Utils.dealId));
	}

	@Test
	public void noFavouritesShowsEmptyPanel() {
		// Nothing has been liked in this test, so the empty panel must show.
		View vazio = favoritos().findViewById(R.id.lytNoResult);
		Espera.ate(() -> vazio.getVisibility() == View.VISIBLE);
	}
}
