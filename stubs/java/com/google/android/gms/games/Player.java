// Stand-in for a Google Play games Player: derived from the signed-in Google account name.
package com.google.android.gms.games;

public class Player {
	private final String accountName;

	Player(String accountName) {
		this.accountName = accountName;
	}

	public String getDisplayName() {
		int at = accountName.indexOf('@');
		return at < 0 ? accountName : accountName.substring(0, at);
	}

	public String getPlayerId() {
		return "g" + Math.abs((long) accountName.hashCode());
	}
}
