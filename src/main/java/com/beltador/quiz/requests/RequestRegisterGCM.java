package com.beltador.quiz.requests;

import com.android.volley.SimpleGetRequest;
import com.beltador.quizoo.Prefs;
import com.beltador.utils.StringUtil;

/**
 * Hands the device's push registration id to the server.
 */
public class RequestRegisterGCM extends SimpleGetRequest
{
	public RequestRegisterGCM(long uid, String regId)
	{
		super(Prefs.URL_ADD_GCM + "?uid=" + uid + "&regid=" + StringUtil.urlEncode(regId));
	}
}
