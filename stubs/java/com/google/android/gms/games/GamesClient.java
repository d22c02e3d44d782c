// Stand-in for the Google Play games client: "signs in" with the device's first Google account
// from AccountManager; no Play services are involved.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class GamesClient {
	private final Context context;
	private Account account;

	public GamesClient(Context context) {
		this.context = context;
	}

	public void connect() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		account = accounts.length > 0 ? accounts[0] : null;
	}

	public boolean isConnected() {
		return account != null;
	}

	public void signOut() {
		account = null;
	}

	public String getCurrentAccountName() {
		return account == null ? null : account.name;
	}

	public Player getCurrentPlayer() {
		return account == null ? null : new Player(account.name);
	}

	public void unlockAchievement(String id) {
		Log.i("GamesClient", "unlockAchievement " + id);
	}
}
