/*
 * Builds a Volley request that sends an optional JSON body and parses a JSON object reply. It
 * attaches the same credential-based headers as the array request, but the Accept header is always
 * v1.3. The caller may also supply a retry policy. A second constructor skips stored credentials
 * and builds Basic auth straight from a username and password. Parse failures are logged through
 * ErrorHandler before Volley receives them.
 */
package com.ixlanor.helpdesk.network;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoJsonObjectRequest extends JsonObjectRequest {

	private static final String TAG = "AutoJsonObjectRequest";

	private Map<String, String> mHeaders = new HashMap<String, String>();

	/**
	 * The policy argument lets a caller replace the retry behaviour. Passing null selects a
	 * CustomRetryPolicy with its 10 second socket timeout.
	 */
	public AutoJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                 Listener<JSONObject> listener, ErrorListener errorListener, Credentials credentials, CustomRetryPolicy policy) {
		
		super(method, url, jsonRequest, listener, errorListener);
		
		// Without credentials, the main presenter is asked to relogin. The request then goes out
		// with no headers and with Volley's default retry policy and caching.
		if (credentials == null) {
			MainPresenter presenter = LocalStorage.getInstance().getAppState().getMainPresenter();
			if (presenter != null) {
				presenter.relogin();
			}
			return;
		}

		// Add all headers
		
        setHeader("Content-Type", "application/json");
        // No action type is taken here, so the Accept header is always v1.3.
        setHeader("Accept", "application/vnd.ixlanor.v1.3+json");
        
        // For the ixlanor role, username ann with password pw gives "Basic YW5uOnB3". The
        // googleSSO and SAML roles prefix google_token or saml_token to base64 of
        // "username:token". Any other role gets no Authorization header.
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
		if (policy == null) {
            setRetryPolicy(new CustomRetryPolicy());
        } else {
            setRetryPolicy(policy);
        }

		// If the response doesn't need to be cached set shouldCache(false)
		setShouldCache(false);
	}

	/**
	 * Sends only Content-Type and Basic Authorization built from the given username and password.
	 * There is no Accept, authentication or IXLANOR header, and Volley's default retry policy
	 * applies.
	 */
	public AutoJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Listener<JSONObject> listener, ErrorListener errorListener, String username, String password) {
		
		super(method, url, jsonRequest, listener, errorListener);
		mHeaders.put("Content-Type", "application/json");
		// Stored credentials are never read on this path, so a missing login does not trigger a
		// relogin here.
		mHeaders.put("Authorization", "Basic " + new String(Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP)));
		setShouldCache(false);
	}

	public AutoJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// This constructor passes the stored credentials and a null policy to the full
		// constructor, so it ends up with the default CustomRetryPolicy.
		this(method, url, jsonRequest, listener, errorListener, LocalStorage.getInstance().getAppState().getCredentials(), null);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders;
	}

	public void setHeader(String key, String value) {
		mHeaders.put(key, value);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset is taken from the response Content-Type, falling back to
			// PROTOCOL_CHARSET.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

			// An empty body yields an empty JSONObject rather than a parse error.
			if (jsonString.isEmpty()) {
				return Response.success(new JSONObject(),
					HttpHeaderParser.parseCacheHeaders(response));
			} else {
				return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
			}

		} catch (UnsupportedEncodingException e) {
			// Both failures are logged under TAG and then returned as a ParseError, which Volley
			// passes to the error listener.
			ErrorHandler.getInstance().log(TAG, e);
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			ErrorHandler.getInstance().log(TAG, je);
			return Response.error(new ParseError(je));
		}
	}
}
