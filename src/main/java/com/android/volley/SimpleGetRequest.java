package com.android.volley;

import com.android.volley.toolbox.StringRequest;

/**
 * A GET whose answer is a String; without a listener the answer is dropped.
 */
public class SimpleGetRequest extends StringRequest
{
	private final Response.Listener<String> listener;

	public SimpleGetRequest(String url)
	{
		this(url, null);
	}

	public SimpleGetRequest(String url, Response.Listener<String> listener)
	{
		super(Method.GET, url, listener, null);
		this.listener = listener;
	}

	@Override
	protected void deliverResponse(String response)
	{
		if (listener != null) listener.onResponse(response);
	}
}
