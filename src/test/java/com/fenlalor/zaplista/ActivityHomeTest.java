/*
 * Robolectric tests of the home screen, run against an ApiServidor created before each test and
 * stopped after it. They cover paged offer lists and their rows, category pages, the offline and
 * server-down panels, and opening an offer. They also check how loading behaves when tasks are
 * held back, when the server stops, or when the activity leaves. Espera pumps the main looper
 * until the background loads have shown what each test expects. Tests that stop the server assign
 * a new ApiServidor, so the @After call still has one to stop.
 */
package com.fenlalor.zaplista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlalor.zaplista.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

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

	/**
	 * Selects the page, then takes the pager child at the same index as that page's view; this
	 * assumes the children are in page order.
	 */
	private static ListView lista(ActivityHome home, int pagina) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(pagina);
		return (ListView) pager.getChildAt(pagina).findViewById(R.id.list);
	}

	@Test
	public void latestOffersShowPagedRows() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		ListView list = lista(home, 0);
		// Waits until the list has an adapter before reading any rows.
		Espera.ate(() -> list.getAdapter() != null);

		// getCount includes the loading footer, so the footer count is subtracted to count data
		// rows only.
		assertEquals(7, list.getCount() - list.getFooterViewsCount());
		assertEquals(" BRL", Utils.mCurrency);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Carregador portátil", ((TextView) row.findViewById(R.id.tituloOferta)).getText().toString());
		assertEquals("Eletro Mais", ((TextView) row.findViewById(R.id.tituloLocal)).getText().toString());
		TextView valor = (TextView) row.findViewById(R.id.tituloValor);
		assertEquals("R$ 100.00", valor.getText().toString());
		// The original price is struck through, and the discounted price follows it.
		assertTrue((valor.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("R$ 70.00", ((TextView) row.findViewById(R.id.tituloDesconto)).getText().toString());
		assertEquals("31/12/2026", ((TextView) row.findViewById(R.id.tituloData)).getText().toString());

		// scrolling to the end loads the next page, and the last; then the footer goes
		list.setSelection(list.getCount() - 2);
		// Selecting count - 2, the last data row just above the footer, brings the footer into
		// view and fires the next load. Pages of 7, 7 and 2 give 14 rows, then 16.
		Espera.ate(() -> list.getCount() - list.getFooterViewsCount() == 14);
		list.setSelection(list.getCount() - 2);
		Espera.ate(() -> list.getCount() - list.getFooterViewsCount() == 16);
		list.setSelection(list.getCount() - 2);
		// Only the third scroll, made after the last page, removes the footer; 16 rows then shows
		// that no extra page was fetched.
		Espera.ate(() -> list.getFooterViewsCount() == 0);
		assertEquals(16, list.getCount());
		assertEquals("Pizza grande + refrigerante", Telas.textos(list, R.id.tituloOferta).get(15));
	}

	@Test
	public void nextPageJoinsTheListOnTheMainThread() throws Exception {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		ListView list = lista(home, 0);
		Espera.ate(() -> list.getAdapter() != null);

		// Blocks the serial executor, so the load started by the scroll waits behind it.
		CountDownLatch solta = Espera.segurarTarefas();
		list.setSelection(list.getCount() - 2);
		// Gives the scroll time to run and queue the load task before the executor is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Returns once the load's background work is done; its result is still only posted to the
		// main looper.
		Espera.soltarTarefas(solta);
		// fetched, not yet shown: the adapter still holds what the list was told
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Idling the looper runs the posted result, which refreshes the adapter and shows the
		// second page.
		Espera.ate(() -> list.getCount() - list.getFooterViewsCount() == 14);
	}

	@Test
	public void loadMoreGoesOnAfterAFailureAndAfterLeaving() throws Exception {
		ActivityController<ActivityHome> tela = Robolectric.buildActivity(ActivityHome.class).setup();
		ListView list = lista(tela.get(), 0);
		Espera.ate(() -> list.getAdapter() != null);

		// With the server stopped, the load fails and a toast shows error_server.
		api.parar();
		list.setSelection(list.getCount() - 2);
		Espera.ate(() -> ShadowToast.showedToast(tela.get().getString(R.string.error_server)));
		api = new ApiServidor();
		// A new load can only start if the failed one cleared the loading flag; reaching 14 rows
		// proves it did.
		list.setSelection(list.getCount() - 2);
		Espera.ate(() -> list.getCount() - list.getFooterViewsCount() == 14);

		// the user leaves while the next page waits its turn, and comes back
		CountDownLatch solta = Espera.segurarTarefas();
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The activity stops while the held load has not yet done its background work.
		tela.pause().stop();
		Espera.soltarTarefas(solta);
		tela.restart().start().resume();
		// After the activity comes back, a new scroll still loads the third page, so the list is
		// not stuck in the loading state.
		list.setSelection(list.getCount() - 2);
		Espera.ate(() -> list.getCount() - list.getFooterViewsCount() == 16);
	}

	@Test
	public void leavingDuringTheFirstLoadLetsItFinish() throws Exception {
		List<Throwable> erros = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on threads without their own handler are collected here instead of ending the
		// run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> erros.add(e));
		try {
			CountDownLatch solta = Espera.segurarTarefas();
			// The first load is held, so the activity is destroyed before that load can finish.
			Robolectric.buildActivity(ActivityHome.class).setup().pause().stop().destroy();
			Espera.soltarTarefas(solta);
			// Running the main looper lets the load's posted result reach the destroyed activity;
			// the list of errors must stay empty.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Collections.emptyList(), erros);
		} finally {
			// Restores the earlier handler so that later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(antes);
		}
	}

	@Test
	public void eachCategoryPageShowsOnlyItsCategory() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		List<List<String>> categorias = Arrays.asList(
				Arrays.asList("Pizza de camarão", "Esfiha + pizza", "Pizza meio a meio", "Pizza família",
						"Pizza brotinho", "Calzone", "Pizza doce"),
				Arrays.asList("Calças jeans", "Camisetas"),
				Arrays.asList("Petiscos alemães", "Porção de fritas", "Chopp em dobro"),
				Arrays.asList("Carregador portátil", "Fone de ouvido"));
		// Page 0 holds the latest offers, so category pages start at 1, and pagina - 1 indexes the
		// expected titles.
		for (int pagina = 1; pagina <= 4; pagina++) {
			ListView list = lista(home, pagina);
			Espera.ate(() -> list.getAdapter() != null);
			assertEquals(categorias.get(pagina - 1), Telas.textos(list, R.id.tituloOferta));
		}
	}

	@Test
	public void withoutNetworkShowsNoConnection() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, getActiveNetworkInfo returns null, and the retry panel must
		// show no_connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.lytRetry).getVisibility());
		assertEquals(home.getString(R.string.no_connection),
				((TextView) home.findViewById(R.id.lblAlert)).getText().toString());
	}

	@Test
	public void serverDownShowsRetryAndRetryLoads() throws Exception {
		api.parar();
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		View retry = home.findViewById(R.id.lytRetry);
		// Without a server the first load fails, so the retry panel appears with error_server.
		Espera.ate(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.error_server),
				((TextView) home.findViewById(R.id.lblAlert)).getText().toString());

		api = new ApiServidor();
		// The new server is up before the click, so the retry loads the first page and hides the
		// panel.
		home.findViewById(R.id.btnRetry).performClick();
		ListView list = lista(home, 0);
		Espera.ate(() -> list.getAdapter() != null);
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(7, list.getCount() - list.getFooterViewsCount());
	}

	@Test
	public void tapOnOfferOpensIt() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		ListView list = lista(home, 0);
		Espera.ate(() -> list.getAdapter() != null);
		list.performItemClick(list.getChildAt(1), 1, 1);

		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityOferta.class.getName(), intent.getComponent().getClassName());
		// The offer screen is built from the same intent the click started, so it shows the offer
		// that was tapped.
		ActivityOferta oferta = Robolectric.buildActivity(ActivityOferta.class, intent).setup().get();
		TextView titulo = (TextView) oferta.findViewById(R.id.lblTitulo);
		Espera.ate(() -> titulo.getText().length() > 0);
		assertEquals("Pizza de camarão", titulo.getText().toString());
		assertEquals("Pizzaria Maré Alta", ((TextView) oferta.findViewById(R.id.lblEmpresa)).getText().toString());
		assertEquals("R$ 85.00", ((TextView) oferta.findViewById(R.id.lblValor)).getText().toString());
		assertEquals("R$ 68.00", ((TextView) oferta.findViewById(R.id.lblValorDesconto)).getText().toString());
		// -20% matches 68 / 85 = 0.8.
		assertEquals("-20%", ((TextView) oferta.findViewById(R.id.lblDesconto)).getText().toString());

		// An id the server does not have ends with the alert showing error_server.
		ActivityOferta desconhecida = Robolectric.buildActivity(ActivityOferta.class,
				new Intent().putExtra("oferta_id", "999")).setup().get();
		TextView alerta = (TextView) desconhecida.findViewById(R.id.lblAlert);
		Espera.ate(() -> alerta.getVisibility() == View.VISIBLE);
		assertEquals(desconhecida.getString(R.string.error_server), alerta.getText().toString());
	}
}
