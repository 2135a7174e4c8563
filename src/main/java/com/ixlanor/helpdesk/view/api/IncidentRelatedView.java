/*
 * Exposes the container for related items and a way to start activities for results.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;
import android.widget.LinearLayout;

public interface IncidentRelatedView {

    public LinearLayout getRelatedLayout();

    public void startActivityForResult(Intent intent, int requestCode);
}
