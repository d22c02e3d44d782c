/*
 * Sends a GET to the delete-question URL with the question's id as its only parameter; question
 * must be non-null, since its id is read while the request is built.
 */
package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.Question;

public class RequestDeleteQuestion extends StringRequest
{
	public RequestDeleteQuestion(Question question, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_DELETE_QUESTION + "?id=" + question.id, listener, errorListener);
	}
}
