// Stand-in for the GCM client library's GCMRegistrar: the registration id is what
// GCMBaseIntentService stored in the SharedPreferences "gcm"; no push service is contacted.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {
	static final String PREFS = "gcm";
	static final String KEY_REG_ID = "regId";
	static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// The push service would answer with a REGISTRATION intent; a run or test plays that.
		Log.i("GCMRegistrar", "register " + String.join(",", senderIds));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void onDestroy(Context context) {
	}
}
