/*
 * Base screen that owns a GamesClient and keeps a signed-in flag in private shared preferences.
 * onCreate builds the client, and onStart reconnects only when the stored flag is true. connect
 * sets the flag once the client reports connected, then calls onSignInSucceeded; otherwise it
 * calls onSignInFailed, which subclasses implement. signOut clears the flag, so later starts stay
 * signed out.
 */
package com.beltador.quizoo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.games.GamesClient;

/**
 * Google Play games sign-in for a screen. After a user-initiated sign-in the next start signs in
 * by itself, until signOut().
 */
public abstract class BaseGameActivity extends Activity
{
	/**
	 * Serves both as the preferences file name and as the boolean key inside it.
	 */
	private static final String KEY_SIGNED_IN = "games_signed_in";
	private GamesClient gamesClient;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gamesClient = new GamesClient(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (getSharedPreferences(KEY_SIGNED_IN, Context.MODE_PRIVATE).getBoolean(KEY_SIGNED_IN, false))
		{
			connect();
		}
	}

	public GamesClient getGamesClient()
	{
		return gamesClient;
	}

	public void beginUserInitiatedSignIn()
	{
		connect();
	}

	public void signOut()
	{
		gamesClient.signOut();
		getSharedPreferences(KEY_SIGNED_IN, Context.MODE_PRIVATE).edit().putBoolean(KEY_SIGNED_IN, false).commit();
	}

	private void connect()
	{
		if (!gamesClient.isConnected()) gamesClient.connect();
		if (gamesClient.isConnected())
		{
			getSharedPreferences(KEY_SIGNED_IN, Context.MODE_PRIVATE).edit().putBoolean(KEY_SIGNED_IN, true).commit();
			onSignInSucceeded();
		}
		else
		{
			onSignInFailed();
		}
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
