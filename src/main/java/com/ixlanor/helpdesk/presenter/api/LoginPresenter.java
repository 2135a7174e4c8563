/*
 * Marker interface for the login presenter; it declares no methods.
 */
package com.ixlanor.helpdesk.presenter.api;

public interface LoginPresenter {
}
