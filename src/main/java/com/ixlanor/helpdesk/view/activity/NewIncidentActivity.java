/*
 * Shows the new-incident form and acts as the passive view for its presenter. onCreate builds each
 * field row through Utils into a holder, wires the cancel, create and upload-cancel buttons, and
 * only then constructs the presenter. The presenter reaches the widgets through the getters, which
 * hand out either a row's inner views or the row holder itself. Taps, activity results and
 * destruction are all forwarded to the presenter, so the activity keeps no form state of its own.
 * Closing plays a slide-down exit that mirrors the slide-up entry.
 */
package com.ixlanor.helpdesk.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ex.chips.GroupRecipientEditTextView;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.presenter.NewIncidentPresenterImp;
import com.ixlanor.helpdesk.presenter.api.NewIncidentPresenter;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.NewIncidentView;
import com.ixlanor.helpdesk.view.api.UpdateCCView;
import com.ixlanor.helpdesk.view.api.UpdateEditView;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;

/**
 * The new-incident form. Each field is a row built by Utils; the presenter fills the account's
 * defaults, opens the pickers and creates the incident.
 */
public class NewIncidentActivity extends AppCompatActivity implements NewIncidentView, View.OnClickListener {

    /**
     * Assigned at the very end of onCreate; onClick, onActivityResult and onDestroy all assume it
     * is already set.
     */
    private NewIncidentPresenter mPresenter;

    private UpdatePersonView mRequesterView;
    private UpdateEditView mTitleView;
    private UpdateFieldView mDescriptionView;
    private UpdateFieldView mCategoryView;
    private UpdateFieldView mSubCategoryView;
    private UpdateFieldView mPriorityView;
    private UpdateFieldView mDueDateView;
    private UpdateFieldView mSiteView;
    private UpdateFieldView mDepartmentView;
    private UpdatePersonView mAssigneeView;
    private UpdateCCView mCCView;

    private View mCancelImg;
    private View mCreateButton;
    private View mUploadCancel;
    private ImageView mAttachImage;
    /**
     * Kept apart from mAssigneeView because getAssigneeLayout hands the whole assignee row to the
     * presenter, not only the views inside it.
     */
    private LinearLayout mAssigneeLayout;
    private LinearLayout mAttachmentLayout;
    private LinearLayout mCustomFieldsLayout;
    /**
     * Upload progress panel; the file name and size labels are looked up inside it, so those ids
     * only need to be unique within this panel.
     */
    private RelativeLayout mUploadingLayout;
    private TextView mUploadFileName;
    private TextView mUploadFileSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_incident);
        // Registers this activity as the current one in the shared app state before any presenter
        // work starts.
        LocalStorage.getInstance().getAppState().setCurrentActivity(this);
        setTitle(R.string.new_incident_screen);

        // Each row gets its title string here; Utils returns a holder whose inner views the
        // getters below expose.
        mRequesterView = Utils.buildPersonProgressView(row(R.id.requesterLayout), getString(R.string.incident_attr_requester));
        mTitleView = Utils.buildEditProgressView(row(R.id.titleFieldLayout), getString(R.string.new_incident_title));
        mDescriptionView = Utils.buildTextProgressView(row(R.id.descriptionFieldLayout), getString(R.string.Description));
        mCategoryView = Utils.buildTextProgressView(row(R.id.categoryFieldLayout), getString(R.string.incident_attr_category));
        mSubCategoryView = Utils.buildTextProgressView(row(R.id.subcategoryFieldLayout), getString(R.string.incident_attr_subcategory));
        mPriorityView = Utils.buildTextProgressView(row(R.id.priorityFieldLayout), getString(R.string.incident_attr_priority));
        mDueDateView = Utils.buildTextProgressView(row(R.id.dueDateFieldLayout), getString(R.string.incident_attr_due));
        mSiteView = Utils.buildTextProgressView(row(R.id.siteFieldLayout), getString(R.string.incident_attr_site));
        mDepartmentView = Utils.buildTextProgressView(row(R.id.departmentFieldLayout), getString(R.string.incident_attr_department));
        mAssigneeLayout = row(R.id.assigneeLayout);
        mAssigneeView = Utils.buildPersonProgressView(mAssigneeLayout, getString(R.string.incident_attr_assigned));
        mCCView = Utils.buildCCProgressView(row(R.id.ccLayout), getString(R.string.incident_attr_cc), getString(R.string.incident_attr_cc));

        mAttachImage = (ImageView) findViewById(R.id.attachIncidentButton);
        mAttachmentLayout = row(R.id.attachmentLayout);
        mCustomFieldsLayout = row(R.id.customFieldsLayout);
        mUploadingLayout = (RelativeLayout) findViewById(R.id.uploadingLayout);
        mUploadFileName = (TextView) mUploadingLayout.findViewById(R.id.fileName);
        mUploadFileSize = (TextView) mUploadingLayout.findViewById(R.id.fileSize);

        mCancelImg = findViewById(R.id.imgCancel);
        mCreateButton = findViewById(R.id.createIncidentButton);
        mUploadCancel = findViewById(R.id.uploadCancelFile);
        // All three buttons share this activity as their listener, and onClick tells them apart by
        // reference.
        mCancelImg.setOnClickListener(this);
        mCreateButton.setOnClickListener(this);
        mUploadCancel.setOnClickListener(this);

        // Built last: the presenter reads every getter.
        mPresenter = new NewIncidentPresenterImp(this, this);
        // Entry animation: the form slides up while the previous screen stays still; close plays
        // the reverse.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    /**
     * Looks up a row container by id; the cast throws ClassCastException if the layout has another
     * view type there, and an unknown id returns null.
     */
    private LinearLayout row(int id) {
        return (LinearLayout) findViewById(id);
    }

    @Override
    public void onClick(View v) {
        // Compares against the stored view references, so clicks from any other view fall through
        // and are ignored.
        if (v == mCancelImg) {
            close();
        } else if (v == mCreateButton) {
            mPresenter.createIncident();
        } else if (v == mUploadCancel) {
            mPresenter.cancelUpload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including a return from a picker: if LocalStorage reports
        // missing resources, the form closes without the presenter being asked.
        if (LocalStorage.getInstance().isMissingResources()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pickers opened by the presenter report back here; the result is passed on untouched, so
        // request codes are the presenter's to interpret.
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The presenter is told before super.onDestroy runs, while the activity and its views
        // still exist.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void close() {
        // overridePendingTransition has to follow finish directly to replace the exit animation;
        // the form slides down over a still previous screen.
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    @Override
    public Activity getActivity() {
        // Gives the presenter this activity as an Activity, for calls that need one rather than
        // the view interface.
        return this;
    }

    @Override
    public ImageView getRequesterImage() {
        return mRequesterView.getImage();
    }

    @Override
    public TextView getRequesterName() {
        return mRequesterView.getName();
    }

    @Override
    public TextView getRequesterInitials() {
        return mRequesterView.getInitials();
    }

    @Override
    public EditText getTitleField() {
        return mTitleView.getEditField();
    }

    @Override
    public TextView getTitleFieldTitle() {
        return mTitleView.getTitle();
    }

    @Override
    public TextView getCategoryField() {
        return mCategoryView.getField();
    }

    @Override
    public TextView getCategoryTitle() {
        return mCategoryView.getTitle();
    }

    /**
     * The CC field is the chips library's recipient view, handed over as is.
     */
    @Override
    public GroupRecipientEditTextView getCcField() {
        return mCCView.getCcTextField();
    }

    @Override
    public TextView getCcTitle() {
        return mCCView.getTitle();
    }

    @Override
    public TextView getAssigneeName() {
        return mAssigneeView.getName();
    }

    @Override
    public ImageView getAssigneeImage() {
        return mAssigneeView.getImage();
    }

    @Override
    public TextView getAssigneeInitials() {
        return mAssigneeView.getInitials();
    }

    @Override
    public TextView getDescriptionField() {
        return mDescriptionView.getField();
    }

    @Override
    public TextView getDescriptionTitle() {
        return mDescriptionView.getTitle();
    }

    @Override
    public TextView getAssigneeTitle() {
        return mAssigneeView.getTitle();
    }

    @Override
    public TextView getSubCategoryField() {
        return mSubCategoryView.getField();
    }

    @Override
    public TextView getSubCategoryTitle() {
        return mSubCategoryView.getTitle();
    }

    @Override
    public TextView getPriorityField() {
        return mPriorityView.getField();
    }

    @Override
    public TextView getPriorityTitle() {
        return mPriorityView.getTitle();
    }

    @Override
    public TextView getDepartmentField() {
        return mDepartmentView.getField();
    }

    @Override
    public TextView getDepartmentTitle() {
        return mDepartmentView.getTitle();
    }

    @Override
    public TextView getSiteField() {
        return mSiteView.getField();
    }

    @Override
    public TextView getSiteTitle() {
        return mSiteView.getTitle();
    }

    @Override
    public TextView getDueDateField() {
        return mDueDateView.getField();
    }

    @Override
    public TextView getDueDateTitle() {
        return mDueDateView.getTitle();
    }

    /**
     * From here the getters return whole row holders rather than their inner widgets, for
     * presenter code that drives a row as a unit.
     */
    @Override
    public UpdateFieldView getDescriptionView() {
        return mDescriptionView;
    }

    @Override
    public UpdateCCView getCCView() {
        return mCCView;
    }

    @Override
    public UpdateFieldView getSubCategoryView() {
        return mSubCategoryView;
    }

    @Override
    public UpdateFieldView getDueDateView() {
        return mDueDateView;
    }

    @Override
    public UpdateFieldView getCategoryView() {
        return mCategoryView;
    }

    @Override
    public UpdateEditView getTitleView() {
        return mTitleView;
    }

    @Override
    public ImageView getAssigneeGroupImage() {
        return mAssigneeView.getGroupImg();
    }

    @Override
    public LinearLayout getAssigneeLayout() {
        return mAssigneeLayout;
    }

    @Override
    public ImageView getAttachImage() {
        return mAttachImage;
    }

    @Override
    public LinearLayout getAttachmentLayout() {
        return mAttachmentLayout;
    }

    @Override
    public TextView getUploadFileName() {
        return mUploadFileName;
    }

    @Override
    public TextView getUploadFileSize() {
        return mUploadFileSize;
    }

    @Override
    public RelativeLayout getUploadingLayout() {
        return mUploadingLayout;
    }

    @Override
    public LinearLayout getCustomFieldsLayout() {
        return mCustomFieldsLayout;
    }
}
