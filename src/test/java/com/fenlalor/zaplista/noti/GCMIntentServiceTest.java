package com.fenlalor.zaplista.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fenlalor.zaplista.ActivityHome;
import com.fenlalor.zaplista.Espera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiServidor;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void startRegistersTheDevice() throws Exception {
		ApiServidor api = new ApiServidor();
		Robolectric.buildActivity(ActivityHome.class).setup();
		Espera.ate(() -> api.registros.containsKey(ActivityHome.getUniquePsuedoID()));
		assertTrue(api.registros.get(ActivityHome.getUniquePsuedoID()).length() > 0);
		api.parar();
	}

	/** GCM's intent through the manifest's receiver, then the service it starts. */
	private void receber(Intent gcm) {
		app.sendBroadcast(gcm);
		Espera.ate(() -> true);
		// The receiver must start the service instead of handling the message itself; the shadow's
		// queue hands back that started intent.
		Intent servico = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), servico.getComponent().getClassName());
		// Building the service does not run it, so the test calls onHandleIntent itself, on this
		// thread, with the started intent.
		Robolectric.buildIntentService(GCMIntentService.class, servico).create().get().onHandleIntent(servico);
	}

	@Test
	public void messageBecomesNotificationThatOpensHome() {
		receber(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Nova oferta perto de você"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Nova oferta perto de você", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ActivityHome.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noNotificationWhenTurnedOffOrDeleted() {
		receber(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
		// This is set after the first broadcast, so that broadcast shows that a deleted-messages
		// type alone posts nothing; the second broadcast checks the switch.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifica", false).commit();
		receber(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Nova oferta"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
