/*
 * Contract exposing an incident's attribute widgets to a presenter: requester and assignee person
 * views, field views for priority, site, category, subcategory, state, department and due date,
 * the CC view, and containers for variables and custom fields, plus the host activity.
 */
package com.ixlanor.helpdesk.view.api;

import android.app.Activity;
import android.widget.LinearLayout;

public interface IncidentAttrView {
    public UpdatePersonView getRequesterView();

    public UpdateFieldView getPriorityView();

    public UpdateFieldView getSiteView();

    public UpdateFieldView getSubcategoryView();

    public UpdateFieldView getCategoryView();

    public UpdateFieldView getStateView();

    public UpdateFieldView getDepartmentView();

    public UpdateFieldView getDueDateView();

    public UpdatePersonView getAssigneeView();

    public UpdateCCView getCCView();

    public LinearLayout getVariablesLayout();

    public LinearLayout getCustomFieldLayout();
    public Activity getActivity();
}
