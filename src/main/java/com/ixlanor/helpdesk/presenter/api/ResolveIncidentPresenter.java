/*
 * Actions for resolving an incident, plus a teardown hook.
 */
package com.ixlanor.helpdesk.presenter.api;

public interface ResolveIncidentPresenter {
    void resolveIncident();
    void onDestroy();
}
