package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;

import org.json.JSONArray;

/**
 * Joins a player who waits for a random opponent ([game]) or waits for one ([]).
 */
public class RequestCreateOrJoinRandomGame extends JsonArrayRequest
{
	public RequestCreateOrJoinRandomGame(Character me, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener)
	{
		super(Prefs.URL_GAME_NEW_RANDOM + "?uid=" + me.getId(), listener, errorListener);
	}
}
