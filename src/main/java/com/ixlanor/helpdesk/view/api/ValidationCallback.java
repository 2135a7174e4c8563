/*
 * Callback that receives a single boolean validation result.
 */
package com.ixlanor.helpdesk.view.api;

public interface ValidationCallback {
	public void isValid(boolean value);
}
