/*
 * Actions of an incident detail screen: posting a public or private comment with a CC list,
 * activity results and teardown.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;

import java.util.List;

public interface IncidentInfoPresenter {

    void postComment(String comment, boolean isPublic, List<String> ccList);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onDestroy();
}
