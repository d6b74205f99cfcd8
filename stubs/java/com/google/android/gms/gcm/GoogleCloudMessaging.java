/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm), which no package
 * registry here serves. Only the members the app calls. register() makes this device's id for
 * the sender once and keeps it; no Google server is reached. Message types are read from the
 * intent the way GCM delivers them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Makes a new object on every call, whereas the real getInstance returns one shared instance.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String key = "id_" + senderIds[0];
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}

	/** A message intent without a message_type extra is a normal message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

}
