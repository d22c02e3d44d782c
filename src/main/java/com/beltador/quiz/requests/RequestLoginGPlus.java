package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;

/**
 * Logs in with the Google games player id; the server creates the player on first use.
 */
public class RequestLoginGPlus extends JsonObjectRequest
{
	public RequestLoginGPlus(String version, Character c, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_LOGIN_GOOGLE + "?version=" + StringUtil.urlEncode(version) + "&name=" + StringUtil.urlEncode(c.getName())
				+ "&email=" + StringUtil.urlEncode(c.getEmail()) + "&gplusid=" + StringUtil.urlEncode(c.getGPlusID()), listener,
				errorListener);
	}
}
