/*
 * Builds the login GET from the app version, the character's name and its Facebook id, each passed
 * through StringUtil.urlEncode before being joined into the query; the Facebook id goes under the
 * key Prefs.KEY_CHARACTER_FB_ID, and the parsed JSON object answer goes to listener.
 */
package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;

/**
 * Logs in with the Facebook id; the server creates the player on first use.
 */
public class RequestLoginFacebook extends JsonObjectRequest
{
	public RequestLoginFacebook(String version, Character c, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_LOGIN_FACEBOOK + "?version=" + StringUtil.urlEncode(version) + "&name=" + StringUtil.urlEncode(c.getName())
				+ "&" + Prefs.KEY_CHARACTER_FB_ID + "=" + StringUtil.urlEncode(c.getFacebookId()), listener, errorListener);
	}
}
