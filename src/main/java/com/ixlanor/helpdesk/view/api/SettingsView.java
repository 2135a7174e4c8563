/*
 * Marker contract for the settings screen; it declares no methods.
 */
package com.ixlanor.helpdesk.view.api;

public interface SettingsView {

}
