/*
 * Redirects the received intent to GCMIntentService in the same package and starts it through
 * startWakefulService. That call holds a wake lock until the service completes the intent, and the
 * result code marks the broadcast as handled.
 */
package com.fenlalor.zaplista.noti;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM's message intent and hands it to GCMIntentService, holding a wake lock until the
 * service completes it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}

}
