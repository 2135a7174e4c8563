/*
 * Gives a presenter the RecyclerView it fills for an incident's process screen.
 */
package com.ixlanor.helpdesk.view.api;

import android.support.v7.widget.RecyclerView;

public interface IncidentProcessView {

    public RecyclerView getRecyclerView();

}
