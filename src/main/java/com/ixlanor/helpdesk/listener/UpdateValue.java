package com.ixlanor.helpdesk.listener;

import com.ixlanor.helpdesk.view.api.UpdateView;

/**
 * setValue accepts any Object, so implementations must check or cast it.
 */
public interface UpdateValue {

    /** Set the value  */
    void setValue(Object object);

    /**Return the view**/
    UpdateView getUpdateView();
}
