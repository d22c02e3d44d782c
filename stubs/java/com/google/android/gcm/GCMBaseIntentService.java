// Stand-in for the GCM client library's GCMBaseIntentService: turns the push service's
// REGISTRATION and RECEIVE intents into the onRegistered/onUnregistered/onError/onMessage calls.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String id = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (id != null) {
				GCMRegistrar.prefs(this).edit().putString(GCMRegistrar.KEY_REG_ID, id).commit();
				onRegistered(this, id);
			} else if (intent.hasExtra("unregistered")) {
				String old = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.prefs(this).edit().remove(GCMRegistrar.KEY_REG_ID).commit();
				onUnregistered(this, old);
			} else if (error != null) {
				// Every error goes straight to onError; the library retries SERVICE_NOT_AVAILABLE
				// with backoff first.
				onError(this, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			// Deleted-message notices also reach onMessage, unlike the library's
			// onDeletedMessages.
			onMessage(this, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
