/*
 * Gives callers the search text currently entered on an account view.
 */
package com.ixlanor.helpdesk.view.api;

public interface AccountView {

    public String getSearchTerm();

}
