/*
 * Builds the GET that asks the server for a new game between uid and uid2; both are longs, so they
 * need no encoding, and the answer arrives as a String.
 */
package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.beltador.quizoo.Prefs;

/**
 * Invites the other player to a new game.
 */
public class RequestCreateOnlineGame extends StringRequest
{
	public RequestCreateOnlineGame(long uid, long otherUid, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_CREATE_NEW_USERS_GAME + "?uid=" + uid + "&uid2=" + otherUid, listener, errorListener);
	}
}
