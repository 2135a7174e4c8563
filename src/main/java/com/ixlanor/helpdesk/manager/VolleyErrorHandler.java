/*
 * Turns a Volley request failure into a message string from app resources. getMessage checks for a
 * timeout first, then a server problem, then a network problem, and falls back to a generic
 * message. Server problems go to handleServerError, which can return the server's own error text
 * from the response body.
 */
package com.ixlanor.helpdesk.manager;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlanor.helpdesk.R;

import java.util.Map;

public class VolleyErrorHandler {

	public static String getMessage(Object error, Context context) {
		if(error instanceof TimeoutError) {
			return context.getResources().getString(R.string.error_msg_server_down);
		}else if(isServerProblem(error)) {
			return handleServerError(error, context);
		} else if(isNetworkProblem(error)) {
			return context.getResources().getString(R.string.error_msg_no_interent);
		}
		return context.getResources().getString(R.string.error_msg_unknown);
	}

	private static boolean isNetworkProblem(Object error) {
		return (error instanceof NetworkError) || (error instanceof NoConnectionError);
	}

	private static boolean isServerProblem(Object error) {
		return (error instanceof ServerError) || (error instanceof AuthFailureError);
	}
	/**
	 * The cast always holds, because getMessage calls this only for ServerError or
	 * AuthFailureError, both of which are VolleyErrors.
	 */
	private static String handleServerError(Object err, Context context) {
		VolleyError error = (VolleyError) err;

		NetworkResponse response = error.networkResponse;

		// A null networkResponse skips the status check and gives the generic message.
		if(response != null) {
			// For the two ErrorHandler codes and 422, the body is parsed as a JSON object of
			// strings, so a 422 body {"error":"Email taken"} returns Email taken; a missing error
			// key or an unparsable body falls through to the generic message.
			switch(response.statusCode) {
			case ErrorHandler.SERVER_ERROR_CODE_NOT_FOUND:
			case 422:
			case ErrorHandler.SERVER_ERROR_CODE_AUTHENTICATION_FAIL:
				try{
					Gson gson = new Gson();
					// new String(byte[]) decodes with the platform default charset.
					Map<String, String> result = gson.fromJson(
							new String(response.data),
							new TypeToken<Map<String, String>>(){}.getType()
							);
					if(result != null && result.containsKey("error")){
						return result.get("error");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// invalid request
				break;
			case 406:
				return context.getResources().getString(R.string.error_msg_server_406);
				// not acceptable

			}
		}

		return context.getResources().getString(R.string.error_msg_unknown);
	}

}
