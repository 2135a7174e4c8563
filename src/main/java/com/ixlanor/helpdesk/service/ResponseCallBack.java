/*
 * Contract through which the upload and download tasks report results, progress and cancellation.
 */
package com.ixlanor.helpdesk.service;

public interface ResponseCallBack {
	public void response(Object object, String error);
	public void reportProgress(String message);
	public void onCancelled();	
}
