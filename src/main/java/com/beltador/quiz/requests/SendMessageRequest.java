/*
 * Sends a chat message by GET: sender, recipient and text go URL-encoded as the from, to and msg
 * parameters, so the whole message travels in the URL; the server's JSON object answer reaches
 * listener.
 */
package com.beltador.quiz.requests;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quizoo.Prefs;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;

/**
 * Sends a chat message; the server hands it on to the recipient's device.
 */
public class SendMessageRequest extends JsonObjectRequest
{
	public SendMessageRequest(Context context, String msg, String recipient, String sender, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_SEND_MSG + "?from=" + StringUtil.urlEncode(sender) + "&to=" + StringUtil.urlEncode(recipient) + "&msg="
				+ StringUtil.urlEncode(msg), listener, errorListener);
	}
}
