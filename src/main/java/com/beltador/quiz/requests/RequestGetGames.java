/*
 * GETs the games URL for player uid; JsonObjectRequest parses the body into a JSONObject for
 * listener, and network or parse failures go to errorListener.
 */
package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quizoo.Prefs;

import org.json.JSONObject;

/**
 * The player's games: {"open": [...], "requests": [...]}.
 */
public class RequestGetGames extends JsonObjectRequest
{
	public RequestGetGames(long uid, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_GET_GAMES + "?uid=" + uid, listener, errorListener);
	}
}
