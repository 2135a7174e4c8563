package com.ixlanor.helpdesk.listener;

/**
 * Listener to check the login state.
 */
public interface OnLoginFinishedListener {
    void onSuccess();
    /**
     * Called when login fails. No cause is passed.
     */
    void onError();
}
