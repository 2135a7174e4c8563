/*
 * Contract for the new-incident form a presenter fills and reads: requester avatar, name and
 * initials, then title, description, category, subcategory, CC, assignee, priority, department,
 * site and due date, each with a title label and a field widget. Several inputs are also exposed
 * as wrapper views (UpdateFieldView, UpdateEditView, UpdateCCView) next to their raw widgets. It
 * also exposes the attach icon, attachment list and upload progress area, the custom-field
 * container, the host activity, and ways to start activities for results and close the form.
 */
package com.ixlanor.helpdesk.view.api;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ex.chips.GroupRecipientEditTextView;

public interface NewIncidentView {

    public ImageView getRequesterImage();

    public TextView getRequesterName();

    public TextView getRequesterInitials();

    public EditText getTitleField();

    public TextView getTitleFieldTitle();

    public TextView getCategoryField();

    public TextView getCategoryTitle();

    /**
     * CC input is a recipient chips field from the com.android.ex.chips library.
     */
    public GroupRecipientEditTextView getCcField();

    public TextView getCcTitle();

    public TextView getAssigneeName();

    public ImageView getAssigneeImage();

    public TextView getAssigneeInitials();

    public TextView getDescriptionField();

    public TextView getDescriptionTitle();

    public TextView getAssigneeTitle();

    public TextView getSubCategoryField();

    public TextView getSubCategoryTitle();

    public TextView getPriorityField();

    public TextView getPriorityTitle();

    public TextView getDepartmentField();

    public TextView getDepartmentTitle();

    public TextView getSiteField();

    public TextView getSiteTitle();

    public TextView getDueDateField();

    public TextView getDueDateTitle();

    public UpdateFieldView getDescriptionView();

    public UpdateCCView getCCView();

    public UpdateFieldView getSubCategoryView();

    public UpdateFieldView getDueDateView();

    public UpdateFieldView getCategoryView();

    public UpdateEditView getTitleView();

    public ImageView getAssigneeGroupImage();

    public LinearLayout getAssigneeLayout();

    public void startActivityForResult(Intent intent, int requestCode);

    public ImageView getAttachImage();

    public LinearLayout getAttachmentLayout();

    public TextView getUploadFileName();

    public TextView getUploadFileSize();

    public RelativeLayout getUploadingLayout();

    public void close();

    public LinearLayout getCustomFieldsLayout();

    public Activity getActivity();
}
