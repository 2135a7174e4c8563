/*
 * Callbacks for an update's outcome: failed, applied on the server, or applied locally.
 */
package com.ixlanor.helpdesk.listener;

import com.ixlanor.helpdesk.model.UpdateObject;

public interface UpdateListener {

    void onError(UpdateObject updateObject);

    void onUpdateServer(UpdateObject updateObject);

    void onUpdateLocal(UpdateObject updateObject);
}
