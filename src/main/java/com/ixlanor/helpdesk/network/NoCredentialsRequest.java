package com.ixlanor.helpdesk.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * String request for calls made without a login. Only Content-Type and the v1.3 Accept header are
 * sent, with no Authorization, authentication or IXLANOR header.
 */
public class NoCredentialsRequest extends StringRequest {

	private Map<String, String> mHeaders = new HashMap<String, String>();

	public NoCredentialsRequest(int method, String url,
                                Listener<String> listener, ErrorListener errorListener) {

		super(method, url, listener, errorListener);

		setHeader("Content-Type", "application/json");
		setHeader("Accept", "application/vnd.ixlanor.v1.3+json");

		// Set a custom retry policy
		setRetryPolicy(new CustomRetryPolicy());

		// If the response doesn't need to be cached set shouldCache(false)
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders;
	}

	public void setHeader(String key, String value) {
		mHeaders.put(key, value);
	}
}
