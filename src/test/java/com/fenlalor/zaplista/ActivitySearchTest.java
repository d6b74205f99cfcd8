/*
 * Robolectric tests of searching places. The keyword is typed into the home screen's SearchView,
 * and the started ActivitySearch is built from that intent. The tests then check its list, paging,
 * ordering, empty panel, the filter screen, distances from a location fix, and the map. Settings
 * go into the default shared preferences before the search starts, a fix is planted in the shadow
 * LocationManager, and each test gets a fresh ApiServidor.
 */
package com.fenlalor.zaplista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlalor.zaplista.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import api.ApiServidor;

@RunWith(RobolectricTestRunner.class)
public class ActivitySearchTest {

	private ApiServidor api;
	private ActivityHome home;

	@Before
	public void iniciar() throws Exception {
		api = new ApiServidor();
	}

	@After
	public void parar() {
		api.parar();
	}

	/**
	 * Commits synchronously, so the value is in place before the next screen reads it.
	 */
	private void preferencia(String chave, int valor) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putInt(chave, valor).commit();
	}

	/** From the app's start: the keyword typed in the home screen's search view. */
	private ActivitySearch buscar(String keyword) {
		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// Waits until the SearchView exists in the decor view before typing into it.
		Espera.ate(() -> Telas.achar(home.getWindow().getDecorView(), SearchView.class) != null);
		// Submitting the query makes the home screen start ActivitySearch, whose intent is read
		// back next.
		Telas.achar(home.getWindow().getDecorView(), SearchView.class).setQuery(keyword, true);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
	}

	private static ListView lista(ActivitySearch busca) {
		ListView list = (ListView) busca.findViewById(R.id.list);
		Espera.ate(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void keywordFromHomeListsPlacesAndTapOpensOne() {
		ActivitySearch busca = buscar("pizza");
		assertEquals("pizza", busca.getSupportActionBar().getTitle());
		ListView list = lista(busca);
		assertEquals(7, list.getCount() - list.getFooterViewsCount());
		assertTrue(Telas.textos(list, R.id.lblTitle).contains("Pizzaria Roma"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(busca).getNextStartedActivity();
		assertEquals(ActivityLocal.class.getName(), intent.getComponent().getClassName());
		// The expected id is looked up from the server by the row's title, so the test holds no
		// fixed id for row 0.
		assertEquals(api.idDoLocal(Telas.textos(list, R.id.lblTitle).get(0)), intent.getStringExtra(Utils.dealId));
	}

	@Test
	public void nextPageOfPlacesJoinsTheListOnTheMainThread() throws Exception {
		// A one-letter keyword matches enough places for more than one page: 7 at first, then 12
		// after paging.
		ListView list = lista(buscar("a"));
		assertEquals(7, list.getCount() - list.getFooterViewsCount());

		CountDownLatch solta = Espera.segurarTarefas();
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Espera.soltarTarefas(solta);
		// fetched, not yet shown: the adapter still holds what the list was told
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Idling runs the posted result, which adds the second page of 5 places.
		Espera.ate(() -> list.getCount() - list.getFooterViewsCount() == 12);
	}

	@Test
	public void orderOneListsByTitle() {
		// With KEY_ORDEM set to 1, the places come back in alphabetical order of title.
		preferencia("KEY_ORDEM", 1);
		ListView list = lista(buscar("pizza"));
		assertEquals(Arrays.asList("Pizzaria Aurora", "Pizzaria Bella Napoli", "Pizzaria Dom Pepe",
				"Pizzaria Forno a Lenha", "Pizzaria Maré Alta", "Pizzaria Roma", "Pizzaria Santa Pizza"),
				Telas.textos(list, R.id.lblTitle));
	}

	@Test
	public void noMatchShowsEmptyPanel() {
		ActivitySearch busca = buscar("sushi");
		View vazio = busca.findViewById(R.id.lytNoResult);
		Espera.ate(() -> vazio.getVisibility() == View.VISIBLE);
	}

	@Test
	public void filterByCityAndTitleReopensSearch() {
		ActivitySearch busca = buscar("pizza");
		shadowOf(busca).clickMenuItem(R.id.mfiltro);
		Intent intent = shadowOf(busca).getNextStartedActivity();
		assertEquals(ActivityFiltro.class.getName(), intent.getComponent().getClassName());

		ActivityFiltro filtro = Robolectric.buildActivity(ActivityFiltro.class, intent).setup().get();
		ListView cidades = (ListView) filtro.findViewById(R.id.listCidades);
		// The list reaches four rows only once the cities have loaded after the "Todas as cidades"
		// entry.
		Espera.ate(() -> cidades.getCount() == 4);
		assertEquals(Arrays.asList("Todas as cidades", "Campinas", "Santos", "Sorocaba"),
				Telas.textos(cidades, R.id.lblNameCidade));
		// Picks row 2, Santos, orders by title and chooses the second type. Applying stores
		// Restaurante as the type that ActivityHome.tipo() returns.
		cidades.performItemClick(cidades.getChildAt(2), 2, 2);
		filtro.findViewById(R.id.rbTitulo).performClick();
		((Spinner) filtro.findViewById(R.id.spTipo)).setSelection(1);
		filtro.findViewById(R.id.btnAplicar).performClick();
		assertEquals("Restaurante", ActivityHome.tipo());

		intent = shadowOf(filtro).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), intent.getComponent().getClassName());
		// The keyword travels in extra "b", so the new search keeps "pizza" while the filter
		// narrows it to two places.
		assertEquals("pizza", intent.getStringExtra("b"));
		ListView list = lista(Robolectric.buildActivity(ActivitySearch.class, intent).setup().get());
		assertEquals(Arrays.asList("Pizzaria Maré Alta", "Pizzaria Santa Pizza"), Telas.textos(list, R.id.lblTitle));
	}

	/** A location fix in Campinas, at Pizzaria Bella Napoli. */
	private static void fixEmCampinas() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Stamped with the current time, so the fix counts as recent.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-22.9056);
		fix.setLongitude(-47.0608);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void withFixRowsShowDistanceInOrderAndLikes() {
		fixEmCampinas();
		ListView list = lista(buscar("pizza"));
		List<String> titulos = Telas.textos(list, R.id.lblTitle);
		assertEquals(Arrays.asList("Pizzaria Bella Napoli", "Pizzaria Roma", "Pizzaria Dom Pepe",
				"Pizzaria Forno a Lenha"), titulos.subList(0, 4));
		// Bella Napoli is at the fix, so it shows 0.0Km, and the rows are ordered nearest first.
		assertEquals(Arrays.asList("0.0Km", "3.3Km", "3.5Km", "77.4Km"), Telas.textos(list, R.id.lbldistancia).subList(0, 4));
		assertEquals("12 curtidas", Telas.textos(list, R.id.lblikes).get(0));
		// Twelve likes read "curtidas"; zero uses the singular "curtida".
		assertEquals("0 curtida", Telas.textos(list, R.id.lblikes).get(titulos.indexOf("Pizzaria Santa Pizza")));
	}

	@Test
	public void mapShowsPlacesAroundTheFix() {
		fixEmCampinas();
		// A radius of 10 keeps the places at 0.0, 3.3 and 3.5 km and leaves out Forno a Lenha at
		// 77.4 km.
		preferencia("Key_RADIUS", 10);

		ActivitySearch busca = buscar("pizza");
		shadowOf(busca).clickMenuItem(R.id.mapas);
		Intent intent = shadowOf(busca).getNextStartedActivity();
		assertEquals(ActivityMapa.class.getName(), intent.getComponent().getClassName());
		ActivityMapa mapa = Robolectric.buildActivity(ActivityMapa.class, intent).setup().get();
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(m -> map[0] = m);
		// getMapAsync hands over the map through a callback, so the test waits until the first
		// marker appears.
		Espera.ate(() -> map[0].getMarkers().size() > 0);
		List<String> titulos = new ArrayList<String>();
		for (Marker m : map[0].getMarkers()) {
			titulos.add(m.getTitle());
		}
		assertEquals(Arrays.asList("Pizzaria Bella Napoli", "Pizzaria Roma", "Pizzaria Dom Pepe"), titulos);
		// The camera is centred on the fix's latitude.
		assertEquals(-22.9056, map[0].getCameraTarget().latitude, 1e-9);
	}

	@Test
	public void mapWithoutFixOffersLocationSettings() {
		ActivitySearch busca = buscar("pizza");
		shadowOf(busca).clickMenuItem(R.id.mapas);
		// Without a fix, the map menu item only shows a snackbar with an action.
		Espera.ate(() -> busca.findViewById(android.support.design.R.id.snackbar_action) != null);
		busca.findViewById(android.support.design.R.id.snackbar_action).performClick();
		// the most recent first: the location settings over ActivityHome
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(busca).getNextStartedActivity().getAction());
		assertEquals(ActivityHome.class.getName(),
				shadowOf(busca).getNextStartedActivity().getComponent().getClassName());
		// The search screen finishes after starting both activities.
		assertTrue(busca.isFinishing());
	}
}
