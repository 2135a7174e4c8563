/*
 * Contract for the login screen: the presenter fills in user name and password, sets an enabled
 * flag on the view and starts login with credentials.
 */
package com.ixlanor.helpdesk.view.api;

import com.ixlanor.helpdesk.model.Credentials;

public interface LoginView {

    /**
     * Shared key names for an error code, an error message and a logout value.
     */
    public static final String ERROR_CODE_TAG = "error_code";
    public static final String ERROR_MESSAGE_TAG = "error_message";
    public static final String LOGOUT_TAG = "logout";

    public void setViewState(boolean enabled);

    public void login(Credentials credentials);

    public void setUserName(String name);

    public void setPassword(String password);

}
