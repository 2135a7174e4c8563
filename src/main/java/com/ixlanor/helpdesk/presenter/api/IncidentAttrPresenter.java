/*
 * Actions for editing an incident's attributes: pending custom field edits with their group,
 * populating the CC list, activity results and teardown.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;

import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.Group;

public interface IncidentAttrPresenter {

    void updatePendingCustomField(CustomFieldValue fieldValue, String value, Group group);
    boolean isCustomFieldPending();

    void populateCC();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onDestroy();
}
