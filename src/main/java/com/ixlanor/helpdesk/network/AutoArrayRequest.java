/*
 * Builds a Volley request that fetches a JSON array and sends headers derived from the user's
 * credentials. The constructor fills mHeaders with Content-Type, Accept, Authorization,
 * authentication and IXLANOR headers, and getHeaders hands that map to Volley when the request is
 * sent. The Accept value depends on the action type, and the Authorization scheme depends on the
 * login role. With no credentials, the constructor asks the main presenter to log in again instead
 * of adding headers. On the response side, the body is decoded and parsed, and an empty body is
 * treated as an empty array.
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AutoArrayRequest extends JsonArrayRequest {

	private static final String TAG = "AutoArrayRequest";

	private Map<String, String> mHeaders = new HashMap<String, String>();

	/**
	 * Credentials are read only once, here. Credentials stored later do not change a request that
	 * has already been built. The actionType only picks the Accept header.
	 */
	public AutoArrayRequest(String url,
                            Listener<JSONArray> listener, ErrorListener errorListener, Credentials credentials, Constants.ActionType actionType) {
		
		super(url, listener, errorListener);
		
		// With no credentials, the main presenter (when it exists) is asked to relogin. The
		// request keeps an empty header map, Volley's default retry policy and Volley's default
		// caching, because the return skips everything below.
		if (credentials == null) {
			MainPresenter presenter = LocalStorage.getInstance().getAppState().getMainPresenter();
			if (presenter != null) {
				presenter.relogin();
			}
			return;
		}

		// Add all headers
		
        setHeader("Content-Type", "application/json");
        
		// Only GetIncidents gets the v1.0 media type tagged source=mobile_app. A null action and
		// every other action get v1.3.
		if (actionType != null && actionType == Constants.ActionType.GetIncidents) {
            setHeader("Accept", "application/vnd.ixlanor.v1.0+json, source=mobile_app");
		} else {
            setHeader("Accept", "application/vnd.ixlanor.v1.3+json");
		}

        // Each role base64-encodes "user:secret" with NO_WRAP, so no line breaks appear. For
        // example, username ann and password pw become "Basic YW5uOnB3". The two SSO roles use the
        // token in place of the password. A role outside these three sends no Authorization
        // header.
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

	public AutoArrayRequest(String url, Listener<JSONArray> listener, ErrorListener errorListener) {
		this(url, listener, errorListener,  LocalStorage.getInstance().getAppState().getCredentials(), null);
	}

	public AutoArrayRequest(String url, Listener<JSONArray> listener, ErrorListener errorListener, Constants.ActionType actionType) {
		this(url, listener, errorListener,  LocalStorage.getInstance().getAppState().getCredentials(), actionType);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Volley reads this map when it sends the request. This is the live field, so a setHeader
		// call made before sending still takes effect.
		return mHeaders;
	}

	public void setHeader(String key, String value) {
		mHeaders.put(key, value);
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type response header, with PROTOCOL_CHARSET as
			// the fallback when the header names none.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

			// An empty body becomes an empty JSONArray, because parsing an empty string would
			// throw a JSONException and reach the error listener.
			if (jsonString.isEmpty()) {
				return Response.success(new JSONArray(),
					HttpHeaderParser.parseCacheHeaders(response));
			} else {
				return Response.success(new JSONArray(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
			}

		} catch (UnsupportedEncodingException e) {
			// Both an unknown charset and malformed JSON become a ParseError, which Volley
			// delivers to the error listener.
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
