/*
 * Sets a Volley retry policy with a 10 second socket timeout, keeping the default retry count and
 * backoff unless the caller gives others.
 */
package com.ixlanor.helpdesk.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

public class CustomRetryPolicy extends DefaultRetryPolicy implements
		RetryPolicy {

	private static final int SOCKET_TIMEOUT_MS = 10000;

	public CustomRetryPolicy() {
		super(SOCKET_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
	}
	
	/**
	 * The int backoffMultiplier is widened to the float that DefaultRetryPolicy expects.
	 */
	public CustomRetryPolicy(int maxNumRetries, int backoffMultiplier) {
		super(SOCKET_TIMEOUT_MS, maxNumRetries, backoffMultiplier);
	}

}
