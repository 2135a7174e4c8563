/*
 * Contract for resolving an incident: description input, resolution field, their titles, the
 * incident's description text, a progress dialog and closing the screen.
 */
package com.ixlanor.helpdesk.view.api;

import android.widget.EditText;
import android.widget.TextView;

import com.ixlanor.helpdesk.view.dialog.ProgressDialog;

public interface ResolveIncidentView {

    public EditText getDescriptionField();

    public TextView getDescriptionTitle();

    public TextView getResolutionTitle();

    public TextView getResolutionField();
    public TextView getIncidentDescriptionText();

    public ProgressDialog getProgressDialog();

    public void close();
}
