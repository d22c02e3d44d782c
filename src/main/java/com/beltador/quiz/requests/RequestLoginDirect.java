package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;

/**
 * Logs in with name and password; the server answers the player or an error status.
 */
public class RequestLoginDirect extends JsonObjectRequest
{
	public RequestLoginDirect(String version, Character c, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_LOGIN_DIRECT + "?version=" + StringUtil.urlEncode(version) + "&name=" + StringUtil.urlEncode(c.getName())
				+ "&" + Prefs.KEY_CHARACTER_PASSWORD + "=" + StringUtil.urlEncode(c.getPassword()), listener, errorListener);
	}
}
