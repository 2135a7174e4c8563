/*
 * Actions of the new incident screen: creating the incident, cancelling an upload, activity
 * results and teardown.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;

public interface NewIncidentPresenter {
    void createIncident();

    void cancelUpload();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
