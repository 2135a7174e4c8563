/*
 * Builds a Volley string request that carries the same credential headers as the JSON requests:
 * Content-Type, v1.3 Accept, a role-based Authorization, authentication and IXLANOR. It also sets
 * CustomRetryPolicy and turns caching off. Without credentials, it asks the main presenter to
 * relogin and returns before setting any header. The reply body is decoded to text, and parsing
 * never produces an error response.
 */
package com.ixlanor.helpdesk.network;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class RegularRequest extends StringRequest {

	private Map<String, String> mHeaders = new HashMap<String, String>();

	public RegularRequest(int method, String url,
                          Listener<String> listener, ErrorListener errorListener, Credentials credentials) {

		super(method, url, listener, errorListener);

		// The early return leaves the header map empty and keeps Volley's default retry policy and
		// caching.
		if (credentials == null) {
			MainPresenter presenter = LocalStorage.getInstance().getAppState().getMainPresenter();
			if (presenter != null) {
				presenter.relogin();
			}
			return;
		}
		setHeader("Content-Type", "application/json");
		setHeader("Accept", "application/vnd.ixlanor.v1.3+json");

		// Each Authorization value is base64 of "username:secret" with no line breaks. The ixlanor
		// role uses the password, and the SSO roles use the token. A role outside the three sends
		// no Authorization header.
		if (credentials.getLoginRole() == PreferencesManager.LoginRole.ixlanor) {
			setHeader(
					"Authorization",
					"Basic "
							+ new String(Base64.encode(
							(credentials.getUsername() + ":" + credentials.getPassword()).getBytes(),
							Base64.NO_WRAP)));
		} else if (credentials.getLoginRole() == PreferencesManager.LoginRole.googleSSO){
			setHeader(
					"Authorization",
					"google_token "
							+ new String(Base64.encode(
							(credentials.getUsername() + ":" + credentials.getToken()).getBytes(),
							Base64.NO_WRAP)));
		} else if (credentials.getLoginRole() == PreferencesManager.LoginRole.SAML) {
			setHeader(
					"Authorization",
					"saml_token "
							+ new String(Base64.encode(
							(credentials.getUsername() + ":" + credentials.getToken()).getBytes(),
							Base64.NO_WRAP)));
		}

		setHeader("authentication", credentials.getAuthentication());
		setHeader("IXLANOR", Constants.getUserAgent());

		// Set a custom retry policy
		setRetryPolicy(new CustomRetryPolicy());

		// If the response doesn't need to be cached set shouldCache(false)
		setShouldCache(false);
	}

	public RegularRequest(int method, String url,
						  Listener<String> listener, ErrorListener errorListener) {
		// The credentials stored in app state are read when the request is built, not when it is
		// sent.
		this(method, url, listener, errorListener,
      LocalStorage.getInstance().getAppState().getCredentials());
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders;
	}

	public void setHeader(String key, String value) {
		mHeaders.put(key, value);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// The charset comes from the Content-Type header. When the header names none, Volley's
			// parseCharset defaults to ISO-8859-1.
			parsed = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default charset, so the listener
			// always receives a string.
			parsed = new String(response.data);
		}
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}
}
