/*
 * Fetches a JSON array from the friends URL for player uid; JsonArrayRequest parses the body and
 * hands the array to listener.
 */
package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beltador.quizoo.Prefs;

import org.json.JSONArray;

public class RequestGetFriends extends JsonArrayRequest
{
	public RequestGetFriends(long uid, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener)
	{
		super(Prefs.URL_GET_FRIENDS + "?uid=" + uid, listener, errorListener);
	}
}
