/*
 * Lazy singleton around one Volley RequestQueue. getInstance is synchronized, so concurrent first
 * calls create only one manager, and the queue is built from the application context rather than
 * the calling screen.
 */
package com.beltador.quizoo;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue.
 */
public class RequestManager
{
	private static RequestManager instance;
	private RequestQueue queue;

	private RequestManager(Context context)
	{
		queue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized RequestManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new RequestManager(context);
		}
		return instance;
	}

	public void makeRequest(Request<?> request)
	{
		queue.add(request);
	}
}
