/*
 * Handles each incoming cloud message intent on the IntentService worker thread. It reads the
 * message type from GoogleCloudMessaging, logs send errors and deleted-message notices, and for
 * ordinary messages shows the "message" extra through NotificationCustomUtil when the "notifica"
 * preference allows it. Every handled intent is then passed to completeWakefulIntent.
 */
package com.fenlalor.zaplista.noti;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
    public static final String TAG = "Script";
    public GCMIntentService() {
        super("GcmIntentService");
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
 
        // With no extras nothing is classified, but the wakeful intent is still completed below.
        if (extras != null)
        {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(TAG, "Error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
               // Null if the extra is absent; passed on unchanged.
               String message = extras.getString("message");
               // Send a simple text notification if the user has notifications enabled.
            	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            	// Defaults to true, so notifications show until the user turns the preference off.
            	boolean notificando = sharedPrefs.getBoolean("notifica", true);
            	if(notificando){
					NotificationCustomUtil.sendNotification(this, message);
				}
            }
        }
        // Reached on every path, including null extras and unrecognised types.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
