/*
 * Drives the new-incident form from first display to submission. It fills the form with the
 * signed-in user's defaults, opens a picker or dialog when a tagged view is tapped, and writes
 * each result back into the view and the custom-field views. It also uploads attachments and,
 * after validation, submits an Incident through LocalStorage. Results come back by three paths:
 * onActivityResult for launched activities, onReturnValue for single-choice dialogs, and the
 * UpdateListener callbacks for server outcomes of uploads and creation. The isUploadInProgress
 * flag blocks both new attachments and submission while a file is in flight. The external-mode
 * preference is set to notApply on construction and back to apply in onDestroy.
 */
package com.ixlanor.helpdesk.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.GroupRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.listener.UpdateValue;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Attachable;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.AttachmentId;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Category;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.CustomForm;
import com.ixlanor.helpdesk.model.CustomFormField;
import com.ixlanor.helpdesk.model.Department;
import com.ixlanor.helpdesk.model.FileInfo;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Model;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.model.Site;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.model.UploadParameters;
import com.ixlanor.helpdesk.model.User;
import com.ixlanor.helpdesk.presenter.api.NewIncidentPresenter;
import com.ixlanor.helpdesk.service.ResponseCallBack;
import com.ixlanor.helpdesk.service.UploadFileTask;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.utils.ValidationUtils;
import com.ixlanor.helpdesk.view.activity.TextAreaActivity;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;
import com.ixlanor.helpdesk.view.api.NewIncidentView;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.custom_field.CheckBoxCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.CustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.DateCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.DateTimeCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.DropDownCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.EditTextCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.TextAreaCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.UserCustomFieldView;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;
import com.ixlanor.helpdesk.view.dialog.ProgressDialog;
import com.ixlanor.helpdesk.view.dialog.ShowDateDialog;
import com.ixlanor.helpdesk.view.snackbar.SnackBar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several callback interfaces so one instance can be handed as the listener to views,
 * dialogs, the upload task, LocalStorage and the snackbar.
 */
public class NewIncidentPresenterImp implements NewIncidentPresenter, ResponseCallBack, DateDialogCallback, View.OnClickListener, View.OnLongClickListener, SingleChoiceDialogCallback, UpdateListener, SnackBar.OnMessageClickListener {

    /**
     * Log tag for JSON errors raised while building the CC list and the custom-field payload.
     */
    private static final String TAG = "NewIncidentPresenterImp";
    /**
     * Sent as the "title" extra when the description is edited in TextAreaActivity.
     */
    private static final String DESCRIPTION_TAG = "Description";

    private Context mContext;
    private NewIncidentView mView;
    /**
     * Requester sent with the incident; it starts as the signed-in user's requester and is
     * replaced by picks from the requester search dialog.
     */
    private Requester mRequester;
    /**
     * Assignee sent with the incident, or null when none is set; updateAssignee is the only place
     * it changes.
     */
    private Group mAssignee;
    /**
     * Target of the last camera capture, set in takePhoto and read back when the REQUEST_CAMERA
     * result arrives.
     */
    private File mImageCameraFile;
    /**
     * Shown while the create request runs, and dismissed when the server answers with success or
     * an error for CreateIncident.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Custom-field views keyed by form field name. The whole map is rebuilt on each
     * updateCustomFields call. Validation, JSON building and result routing all find views here,
     * so a field missing from the map gets no value and no check. A repeated name replaces the
     * earlier map entry, although both views stay in the layout.
     */
    private Map<String, CustomFieldView> mCustomFieldViewMap = new HashMap<>();
    /**
     * Server ids of completed uploads, sent as the incident's attachment ids; onUpdateServer adds
     * only non-empty ids and removeAttachment drops them.
     */
    private List<String> attachments = new ArrayList<>();//Attachment Id's
    /**
     * Lets removeAttachment find the row it has to take out of the attachment layout by id.
     */
    private Map<String, View> mAttachmentViewMap = new HashMap<>();//Attachment Id : Attachment View
    /**
     * Last upload started, kept so cancelUpload can cancel it.
     */
    private UploadFileTask mUploadFileTask;
    /**
     * Current snackbar, hidden before a new one is shown so that messages never stack.
     */
    private SnackBar mSnackBar;
    /**
     * True from the start of an upload task until the upload fails, is cancelled, or the server
     * reports success or an error for the attachment.
     */
    private boolean isUploadInProgress = false;

    /**
     * Order matters: listeners are attached and the LocalStorage update listener registered before
     * populateIncident, so defaults applied there fire the same watchers that user edits do.
     */
    public NewIncidentPresenterImp(Context context, NewIncidentView view) {
        this.mContext = context;
        this.mView = view;

        // onDestroy writes this key back to apply when the screen goes away.
        PreferencesManager.getInstance().setPrefString("external_mode_state",
                Constants.ExternalModeState.notApply.name());

        setListener();
        populateIncident();
    }

    /**
     * Applies the defaults for a fresh form. Field captions start hidden and are shown only when
     * their field holds a value. Without a signed-in user the view is closed and nothing else
     * runs.
     */
    private void populateIncident() {

        User user = LocalStorage.getInstance().getAppState().getUser();

        // Every later default reads from the user, so the method stops here rather than filling
        // part of the form.
        if (user == null) {
            mView.close();
            return;
        }

        // Default: Requester
        updateRequester(user.getRequester());

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Title

        setViewVisible(mView.getTitleFieldTitle(), false);

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Description

        setViewVisible(mView.getDescriptionTitle(), false);

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Category

        setViewVisible(mView.getCategoryTitle(), false);
        // The subcategory row stays hidden until a category with children is chosen.
        setViewVisible(mView.getSubCategoryView().getLayout(), false);

        // Gives the category field a fixed content description that does not depend on the
        // displayed text.
        mView.getCategoryField().setContentDescription("categoryField");

        // A default category goes through updateCategory with index -1; because the category is
        // non-null, that call uses it directly instead of looking it up by index.
        Category category = user.getAccount().getDefaultCategory();
        if (category != null) {
            updateCategory(category, -1);
        }

        // When the account makes category mandatory, the caption gets the required marker
        // appended; validate applies the matching check.
        if (LocalStorage.getInstance().getAppState().getUser().getAccount().isCategoryMandatory()) {
            mView.getCategoryView().getTitle().setText(mContext.getString(R.string.incident_attr_category) + " " + mContext.getString(R.string.required_field));
        }

        // Always rebuilds the custom fields for the default category with no subcategory, even
        // when there is no default category. updateCustomFields clears first, so running it after
        // updateCategory still leaves a single set.
        Category subCategory = null;

        updateCustomFields(category, subCategory);

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Priority

        Constants.Priority priority = Constants.Priority.getPriority(LocalStorage.getInstance().getAppState().getUser().getAccount().getDefaultItsmPriority());
        // The account's default ITSM priority is written only if it maps to a Priority constant;
        // otherwise the field keeps its text.
        if (priority != null) {
            mView.getPriorityField().setText(priority.name());
        }

        // The priority caption is the only caption shown unconditionally.
        setViewVisible(mView.getPriorityTitle(), true);

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Due Date

        setViewVisible(mView.getDueDateTitle(), false);

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Site

        setViewVisible(mView.getSiteTitle(), false);

        // The user's site fills the field and reveals its caption; with no site both stay empty
        // and hidden.
        Site site = user.getSite();
        if (site != null) {
            mView.getSiteField().setText(site.getName());
            setViewVisible(mView.getSiteTitle(), true);
        }

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Department

        setViewVisible(mView.getDepartmentTitle(), false);

        // Same rule as the site: the user's department, when present, fills the field and shows
        // its caption.
        Department department = user.getDepartment();
        if (department != null) {
            mView.getDepartmentField().setText(department.getName());
            setViewVisible(mView.getDepartmentTitle(), true);
        }

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Attachments

        setAttachmentsEnabled(false);

        //--------------------------------------------------------------------------------------------------------------------------
        // Default: Assignee

        setViewVisible(mView.getAssigneeTitle(), false);

        // A default assignee from the account goes through updateAssignee, which also shows the
        // caption and avatar.
        Group defaultAssignee = user.getAccount().getDefaultIncidentAssignee();
        if (defaultAssignee != null) {
            updateAssignee(defaultAssignee);
        }

    }

    /**
     * Types with no case here give null, and updateCustomFields then skips the field. User and
     * Dropdown views get no updater: dropdown choices come back through onReturnValue with
     * REQUEST_CUSTOM_FIELD_DIALOG, user picks through onActivityResult with REQUEST_DIALOG_USER.
     */
    private CustomFieldView getCustomView(Constants.CustomFieldType type, CustomFieldValue field){

        // Stays null for any type without a case below; the caller then adds nothing for that
        // field.
        CustomFieldView instance = null;

        switch (type){
            case Date:
                instance = new DateCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field), false);
                break;
            case Text:
                instance = new EditTextCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field), false);
                break;
            case TextArea:
                instance = new TextAreaCustomFieldView(mContext, mView.getActivity(), field, new CustomFieldUpdaterImp(field), false);
                break;
            case Date_and_Time:
                instance = new DateTimeCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field), false);
                break;
            case CheckBox:
                // Check box views take no trailing flag, unlike the other editable types.
                instance = new CheckBoxCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field));
                break;
            case User:
                instance = new UserCustomFieldView(mContext, field, false);
                break;
            case Dropdown:
                instance = new DropDownCustomFieldView(mContext, field, this, false);
                break;
        }

        return instance;

    }

    /**
     * Rebuilds every custom-field view for a category and subcategory pair. The layout and the
     * name map are cleared first, so each call replaces the whole set. Form fields whose type
     * string does not map to a CustomFieldType, or whose type gets no view, are skipped. Each
     * added field is preceded by an empty spacer view, so the layout ends up holding two children
     * per field.
     */
    private void updateCustomFields(Category category, Category subcategory) {

        mView.getCustomFieldsLayout().removeAllViews();
        mCustomFieldViewMap.clear();

        // The form comes from the cached model. If there is no form, the layout is left empty, and
        // its visibility is whatever it was before.
        CustomForm customForm = LocalStorage.getInstance().getModel().getIncidentCustomForm(category, subcategory) ;
        if (customForm != null) {

            // This is the only place that shows the layout; the clearing branch of updateCategory
            // hides it again.
            mView.getCustomFieldsLayout().setVisibility(View.VISIBLE);

            for (CustomFormField field : customForm.getFormFields()) {

                Constants.CustomFieldType fieldType = Constants.CustomFieldType.getCustomFieldType(field.getType());

                if (fieldType != null) {

                    // Each view gets its own CustomFieldValue, seeded with the custom field's
                    // stored value and the form's mandatory flag and order.
                    CustomFieldValue fieldValue = new CustomFieldValue(field.getCustomField().getId(), field.getName(), field.getType(), field.getCustomField().getValue(), field.isMandatory(), field.getOrder());

                    CustomFieldView view = getCustomView(fieldType, fieldValue);

                    if (view != null) {

                        // Spacer that puts a 48-pixel top margin (setMargins takes pixels) above
                        // each field view.
                        View maginView = new View(mContext);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 48, 0, 0);
                        maginView.setLayoutParams(params);
                        mView.getCustomFieldsLayout().addView(maginView);
                        mView.getCustomFieldsLayout().addView(view);
                        // Registered under the form field's name; the same name comes back as the
                        // "custom_field_name" extra for text area and user results.
                        mCustomFieldViewMap.put(field.getName(), view);
                    }
                }
            }
        }
    }

    /**
     * Takes an Object so that deserialized dialog results can be passed straight in; anything that
     * is not a Requester fails the cast. Null clears mRequester but leaves the shown name and
     * avatar untouched.
     */
    private void updateRequester(Object selected) {
        if (selected != null) {
            mRequester = (Requester) selected;

            // Requester avatars have no group image and fall back to the person icon; the final
            // false marks this as a person rather than a group.
            Utils.renderAvatar(mRequester.getAvatar(),
                               mView.getRequesterImage(),
                               null,
                               mView.getRequesterInitials(),
                               R.drawable.ic_person,
                               false);

            mView.getRequesterName().setText(mRequester.getName());

        } else {
            //TODO: Check this. Should we remove requester?
            mRequester = null;
        }
    }

    /**
     * Sets or clears the assignee and picks how its avatar is drawn. Groups use the group icon
     * path. Users, or the special "== Me ==" entry, use the person path only when the avatar has a
     * URL, or both initials and a color. Null resets the row to an empty person placeholder with a
     * hidden caption.
     */
    private void updateAssignee(Object selected) {

        if (selected != null) {

            mAssignee = (Group) selected;

            setViewVisible(mView.getAssigneeTitle(), true);

            // An empty name leaves whatever name text was there before.
            if (!TextUtils.isEmpty(mAssignee.getName())) {
                mView.getAssigneeName().setText(mAssignee.getName());
            }

            // Treated as a group unless the name is exactly "== Me ==" or is_user is exactly the
            // string "true"; this comparison is case-sensitive, while onLongClick lowercases
            // first.
            if (!"== Me ==".equals(mAssignee.getName()) && (mAssignee.is_user() == null || !mAssignee.is_user().equals("true"))) {

                Utils.renderAvatar(mAssignee.getAvatar(),
                                   mView.getAssigneeImage(),
                                   mView.getAssigneeGroupImage(),
                                   mView.getAssigneeInitials(),
                                   R.drawable.icon_group,
                                   true);

            } else {

                // A user whose avatar has neither a URL nor both initials and color is not
                // rendered, so the image views keep their previous state.
                if ((mAssignee.getAvatar() != null) && (mAssignee.getAvatar().getAvatar_url() != null)) {

                    Utils.renderAvatar(mAssignee.getAvatar(),
                                       mView.getAssigneeImage(),
                                       mView.getAssigneeGroupImage(),
                                       mView.getAssigneeInitials(),
                                       R.drawable.ic_person,
                                       false);
                } else if ((mAssignee.getAvatar() != null) && (mAssignee.getAvatar().getInitials() != null) && (mAssignee.getAvatar().getColor() != null)
                ) {
                    Utils.renderAvatar(mAssignee.getAvatar(),
                                       mView.getAssigneeImage(),
                                       mView.getAssigneeGroupImage(),
                                       mView.getAssigneeInitials(),
                                       R.drawable.ic_person,
                                       false);
                }

            }

        } else {

            // Clearing shows only the plain person icon and hides the group image and initials.
            setViewVisible(mView.getAssigneeTitle(), false);
            setViewVisible(mView.getAssigneeImage(), true);
            setViewVisible(mView.getAssigneeGroupImage(), false);
            setViewVisible(mView.getAssigneeInitials(), false);

            mView.getAssigneeImage().setImageResource(R.drawable.ic_person);
            mView.getAssigneeName().setText("");

            mAssignee = null;

        }

    }

    /**
     * Fills a user-type custom field from a picked Group. The view is looked up by name and cast
     * to UserCustomFieldView, so the name must belong to such a field. The group id becomes the
     * stored value, and the group itself is kept on the field for display.
     */
    private void updateCustomFieldUser(String customFieldName, Group selected){

        UpdateValue customFieldView = mCustomFieldViewMap.get(customFieldName);

        CustomFieldValue field = ((UserCustomFieldView) customFieldView).getField();

        field.setValue(selected.getId());
        field.setUser(selected);
        customFieldView.setValue(selected.getId());
        ((CustomFieldView) customFieldView).onAccept();

    }

    /**
     * Submits the form. It stops if an upload is still running. Otherwise it reads the fields,
     * resolves site, department and category from their displayed names, and runs validate. Only a
     * fully valid form builds an Incident and hands it to LocalStorage.createIncident. The outcome
     * returns later through onUpdateServer (no update type, CreateIncident action) or onError.
     */
    @Override
    public void createIncident() {

        if(isUploadInProgress) {
            ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress_wait), Toast.LENGTH_SHORT);
            return;
        }

        Model model = LocalStorage.getInstance().getModel();

        String title = mView.getTitleField().getText().toString();
        String description = mView.getDescriptionField().getText().toString();
        String priority = mView.getPriorityField().getText().toString();
        String dueDate = mView.getDueDateField().getText().toString();

        // Site, department and category are found in the model by the name shown in each field,
        // not by a stored object.
        Site site = model.getSite(mView.getSiteField().getText().toString());

        Department department = model.getDepartment(mView.getDepartmentField().getText().toString());

        Category category = model.getCategory(mView.getCategoryField().getText().toString());

        Category subCategory = null;

        // A subcategory is looked up only under a resolved category; otherwise it stays null.
        if (category != null) {
            subCategory = model.getSubCategory(category.getName(), mView.getSubCategoryField().getText().toString());
        }

        // validate runs every check before returning, so all invalid fields show their errors at
        // once.
        boolean canCreate = validate();

        if (canCreate) {

            mProgressDialog = new ProgressDialog(mContext, mContext.getString(R.string.creating_incident));
            mProgressDialog.show();

            // CC recipients go in as display strings from buildCCArray, not as the JSON used by
            // the CC dialog.
            Incident incident = new Incident(title, description, category, subCategory, site, department, mRequester, mAssignee, priority, dueDate, buildCCArray());
            JSONObject jsonObject = getJsonCustomFields();

            incident.setJsonCustomFieldValues(jsonObject);
            // Only ids of uploads that finished successfully are in this list; see onUpdateServer.
            incident.setAttachment_ids(attachments);

            LocalStorage.getInstance().createIncident(incident);
        } else {
            // A failed validation replaces any visible snackbar with the generic invalid-fields
            // message; the fields themselves already show their own errors.
            if(mSnackBar != null) mSnackBar.hide();
            mSnackBar = DialogUtils.showSlaSnackbar(mContext.getString(R.string.error_create_fields_invalid), mContext.getString(R.string.snackbar_button_ok), this);
        }

    }

    /**
     * Shared mandatory check for the title, category, subcategory and required custom fields.
     * ValidationUtils decides from the value alone, since the field name passed is empty. On error
     * the view shows the message and false is returned; otherwise the view's error is cleared.
     */
    private boolean validateField(String value, UpdateView view) {
        UpdateObject update = ValidationUtils.mandatoryValidation(Constants.ActionType.CreateIncident, null, "", value);
        if (update.getResponseType() == Constants.ResponseType.Error) {
            view.onError(update.getErrorMessage());
            return false;
        } else {
            view.onAccept();
            return true;
        }
    }

    /**
     * An empty due date is accepted without calling the validator. A non-empty one is parsed as a
     * medium-format date and checked by dueDateValidation, which flags the due-date view on error.
     */
    private boolean validateDueDateField() {

        String value = mView.getDueDateField().getText().toString();
        if (!TextUtils.isEmpty(value)) {

            Date dueDate = DateUtils.createMediumDate(value);

            UpdateObject update = ValidationUtils.dueDateValidation(Constants.ActionType.CreateIncident, null, dueDate, null);

            if (update.getResponseType() == Constants.ResponseType.Error) {
                mView.getDueDateView().onError(update.getErrorMessage());
                return false;
            } else {
                mView.getDueDateView().onAccept();
            }
        }

        return true;

    }

    /**
     * Formats each chosen CC chip as its display name, or as the display name followed by the
     * destination in angle brackets when a destination exists. The array is sized to the set, and
     * every entry fills one slot.
     */
    private String[] getCcArray() {

        Set<RecipientEntry> recipients = mView.getCCView().getCcTextField().getChosenRecipients();
        String[] ccArray = new String[recipients.size()];
        int count = 0;

        for (RecipientEntry entry : recipients) {
            if (TextUtils.isEmpty(entry.getDestination())) {
                ccArray[count++] = entry.getDisplayName();
            } else {
                ccArray[count++] = entry.getDisplayName() + " <" + entry.getDestination() + ">";
            }

        }

        return ccArray;
    }

    /**
     * CC is checked only when at least one chip is chosen; with none, the method passes without
     * touching the view's error state.
     */
    private boolean validateCcField() {

        String[] ccArray = getCcArray();

        if (ccArray.length > 0) {

            UpdateObject update = ValidationUtils.ccEmailValidation(Constants.ActionType.CreateIncident, null, ccArray);

            if (update.getResponseType() == Constants.ResponseType.Error) {
                mView.getCCView().onError(update.getErrorMessage());
                return false;
            } else {
                mView.getCCView().onAccept();
            }

        }

        return true;

    }

    /**
     * Checks every required custom field without stopping early, so each invalid field gets its
     * own error.
     */
    private boolean validateCustomFields() {

        boolean isValid = true;

        for (CustomFieldView view : mCustomFieldViewMap.values()) {

            // Push the typed text into the field values before validating
            if (view instanceof EditTextCustomFieldView) {
                ((EditTextCustomFieldView) view).updateField();
            }

            if (view instanceof TextAreaCustomFieldView) {
                ((TextAreaCustomFieldView) view).updateField();
            }

            // Text and text-area views have just copied their typed text into this field, so the
            // value checked is current.
            CustomFieldValue field = view.getField();

            // Check box fields are never checked as mandatory. Their empty value is sent as "0".
            if (field.isMandatory() && field.getType() != Constants.CustomFieldType.CheckBox.getType() && !validateField(field.getValue(), view)) {
                isValid = false;
            }

        }

        return isValid;
    }

    /**
     * Runs each check in turn and keeps going after a failure. Category is required only when the
     * account says so. Subcategory is required only when the account says so and the chosen
     * category exists and has children. For example, a category with no children passes with an
     * empty subcategory even when the subcategory flag is set.
     */
    private boolean validate() {

        boolean isValid = true;

        if (!validateField(mView.getTitleField().getText().toString(), mView.getTitleView())) {
            isValid = false;
        }

        if (LocalStorage.getInstance().getAppState().getUser().getAccount().isCategoryMandatory()) {
            if (!validateField(mView.getCategoryField().getText().toString(), mView.getCategoryView())) {
                isValid = false;
            }
        }

        if (LocalStorage.getInstance().getAppState().getUser().getAccount().isSubcategory_is_mandatory()) {

            String categoryName = mView.getCategoryField().getText().toString();

            // The category is looked up twice by name; an unknown or empty name skips the
            // subcategory check entirely.
            if (!TextUtils.isEmpty(categoryName) && LocalStorage.getInstance().getModel().getCategory(categoryName) != null) {

                Category[] subCategoryArray = LocalStorage.getInstance().getModel().getCategory(categoryName).getChildren();

                if ((subCategoryArray != null) && (subCategoryArray.length > 0)) {
                    if (!validateField(mView.getSubCategoryField().getText().toString(), mView.getSubCategoryView())) {
                        isValid = false;
                    }
                }

            }

        }

        // Due date, custom fields and CC are always checked, whatever the account flags.
        if (!validateDueDateField()) {
            isValid = false;
        }

        if (!validateCustomFields()) {
            isValid = false;
        }

        if (!validateCcField()) {
            isValid = false;
        }

        return isValid;

    }

    /**
     * Upload callback. An Attachable response is passed on to LocalStorage, and the upload state
     * is reset later, when onUpdateServer or onError reports the attachment. Any other response,
     * including null, ends the upload here: the progress row is cleared and hidden, and an error
     * dialog shows the message or a general failure text.
     */
    @Override
    public void response(Object response, String message) {

        if (response != null && response instanceof Attachable) {

            Attachable attachable = (Attachable) response;

            LocalStorage.getInstance().updateAttachment(attachable, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.IncidentAttachment);

        } else {
            isUploadInProgress = false;
            mView.getUploadFileName().setText("");
            mView.getUploadFileSize().setText("");
            mView.getUploadingLayout().setVisibility(View.GONE);

            // Falls back to the general update-failure string when the upload gave no message.
            String errorMessage = (message == null) ? mContext.getString(R.string.error_message_general_update_fail) : message;
            new MessageDialog(mContext, mContext.getString(R.string.error_title), errorMessage).show();
        }

    }

    /**
     * Resets the same upload state as the failure path, so another attachment can be started.
     */
    @Override
    public void onCancelled() {
        isUploadInProgress = false;
        mView.getUploadFileName().setText("");
        mView.getUploadFileSize().setText("");
        mView.getUploadingLayout().setVisibility(View.GONE);
    }

    /**
     * Handles results of activities launched from this screen. Any "text_area" extra is logged
     * first. Only RESULT_OK results are processed. The request code picks the branch, and the
     * default branch dispatches again on the "request_type" extra set by the search and CC
     * dialogs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (intent != null) {
            String result = intent.getStringExtra("text_area");
            ErrorHandler.getInstance().printLog("", result);
        }

        if (resultCode == Activity.RESULT_OK) {

            // Fresh upload parameters are built for every successful result, including results
            // that upload nothing.
            UploadParameters parameters = Utils.getNewUploadFileParameters();

            switch (requestCode) {
                // This matches the request code used in attachFile.
                case Constants.REQUEST_FILE: // attach file

                    if (intent != null && intent.getData() != null) {

                        // Uploads the picked content URI. The progress row and the in-progress
                        // flag are set only when a task and its file info are both available.
                        mUploadFileTask = Utils.uploadFile("", "Incident", parameters, intent.getData(), this);

                        if (mUploadFileTask != null) {
                            FileInfo info = mUploadFileTask.getFileInfo();
                            if (info != null) {
                                // From here until the upload ends, attaching and submitting are
                                // both refused.
                                isUploadInProgress = true;
                                mView.getUploadFileName().setText(info.getFileName());
                                long sizeInBytes = info.getFileSize();
                                mView.getUploadFileSize().setText(Utils.humanReadableByteCount(sizeInBytes, true));
                                mView.getUploadingLayout().setVisibility(View.VISIBLE);
                                ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("New Incident", "Incident", "Attach file", "");
                            }
                        }
                    }

                    break;
                // This matches takePhoto. The file chosen before launching the camera is uploaded.
                case Constants.REQUEST_CAMERA: // take photo

                    if (mImageCameraFile != null) {

                        // Uploads the file chosen in takePhoto; its name and its on-disk length in
                        // bytes fill the progress row.
                        mUploadFileTask = Utils.uploadImage("", "Incident", parameters, mImageCameraFile, this);

                        if (mUploadFileTask != null) {
                            isUploadInProgress = true;
                            mView.getUploadFileName().setText(mImageCameraFile.getName());
                            long imageSizeInBytes = mImageCameraFile.length();
                            mView.getUploadFileSize().setText(Utils.humanReadableByteCount(imageSizeInBytes, true));
                            mView.getUploadingLayout().setVisibility(View.VISIBLE);
                            ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("New Incident", "Incident", "Attach image", "");
                        }


                    }

                    break;
                // This matches openDescArea. The edited text replaces the whole description.
                case Constants.REQUEST_DESCRIPTION: // description text area

                    // The edited text replaces the description field outright, including when it
                    // comes back empty.
                    String description = intent.getStringExtra("text_area");
                    mView.getDescriptionField().setText(description);

                    break;
                case Constants.REQUEST_TEXT_AREA: // custom field text area

                    // The text area echoes back the field name it was opened for; a name not in
                    // the map is ignored.
                    String customFieldName = intent.getStringExtra("custom_field_name");
                    String content = intent.getStringExtra("text_area");
                    CustomFieldView customFieldView = mCustomFieldViewMap.get(customFieldName);

                    if (customFieldView != null) {
                        customFieldView.setValue(content);
                    }

                    break;
                // Search and CC dialogs come back here; the selection arrives as JSON in
                // "json_selected", and "request_type" says which one it was.
                default:

                    String value = intent.getStringExtra("json_selected");
                    int requestType = intent.getIntExtra("request_type", 0);

                    switch (requestType) {
                        case Constants.REQUEST_DIALOG_ASSIGNEE: // assignee
                            // A selection that does not deserialize leaves the current assignee as
                            // it is.
                            Group groupAssignee = (Group) (new Group()).deserializeJson(value);
                            if (groupAssignee != null) {
                                updateAssignee(groupAssignee);
                            }
                            break;
                        case Constants.REQUEST_DIALOG_REQUESTER: // requester
                            Requester groupRequester = (Requester) (new Requester()).deserializeJson(value);
                            if (groupRequester != null) {
                                updateRequester(groupRequester);
                            }
                            break;
                        case Constants.REQUEST_DIALOG_CC: // cc
                            // The CC dialog returns the full list as group JSON strings;
                            // populateCC replaces every chip with this list.
                            String[] groupArray = intent.getStringArrayExtra("group_array");

                            populateCC(groupArray);

                            // The CC caption is shown only while at least one chip remains.
                            boolean hasCCRecipients = (mView.getCCView().getCcTextField().getChosenRecipients() != null) && (mView.getCCView().getCcTextField().getChosenRecipients().size() > 0);

                            setViewVisible(mView.getCcTitle(), hasCCRecipients);

                            mView.getCCView().onAccept();
                            break;
                        case Constants.REQUEST_DIALOG_USER: // user custom field
                            // The picked user is routed to the custom field named in the same
                            // intent.
                            Group user = (Group) (new Group()).deserializeJson(value);
                            if (user != null) {
                                updateCustomFieldUser(intent.getStringExtra("custom_field_name"), user);
                            }
                            break;
                        default:
                            break;
                    }

                    break;
            }
        }

    }

    /**
     * Serializes the current chips to group JSON for the CC dialog's preselection. A chip without
     * a group is wrapped in a new Group built from its display name and destination. A
     * JSONException skips that chip without advancing i, so its slot stays null at the end of the
     * array. With no chosen set, null is returned.
     */
    private String[] createCCArray() {

        if (mView.getCCView().getCcTextField().getChosenRecipients() != null) {

            String[] array = new String[mView.getCCView().getCcTextField().getChosenRecipients().size()];

            int i = 0;

            for (RecipientEntry entry : mView.getCCView().getCcTextField().getChosenRecipients()) {

                try {

                    Group group = entry.getGroup();

                    if (group == null) {
                        group = new Group(entry.getDisplayName(), entry.getDestination());
                    }

                    array[i] = group.serializeToJson(group).toString();

                    i++;

                } catch (JSONException e) {
                    ErrorHandler.getInstance().log(TAG, e);
                }

            }

            return array;

        } else {
            return null;
        }

    }

    /**
     * Replaces every CC chip with the groups in array. Strings that do not deserialize into a
     * Group are skipped. Entries are numbered from 1 in array order. The chip image comes from the
     * avatar URL, loaded asynchronously, or from a drawable of initials on the avatar color.
     * Without either, the chip is added with no image set.
     */
    public void populateCC(String[] array) {

        mView.getCCView().getCcTextField().removeAllRecipients(false);

        RecipientEntry entry = null;

        int i = 0;

        for (String groupJson : array) {

            entry = null;
            Group group = null;
            JsonSerializable json = (new Group()).deserializeJson(groupJson);

            if ((json != null) && (json instanceof Group)) {
                group = (Group) json;
            }

            if (group != null) {

                // The pre-increment makes the first entry's number 1, not 0.
                entry = RecipientEntry.constructGroupEntry(group, ++i);

                // A dropdown item layout is inflated only to obtain a RoundedImageView that holds
                // the chip's picture.
                View view = LayoutInflater.from(mContext).inflate(R.layout.chips_recipient_dropdown_item, null, false);
                RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.chipsIcon);

                entry.setImageView(imageView);

                Avatar avatar = group.getAvatar();

                if ((avatar != null) && (avatar.getAvatar_url() != null)) {

                    final RecipientEntry finalEntry = entry;

                    // The load runs asynchronously; on success, the adapter is asked to refresh
                    // the entry's photo once the image view holds the picture.
                    Picasso.with(mContext).load(avatar.getAvatar_url()).into(entry.getImageView(), new Callback() {
                        @Override
                        public void onSuccess() {
                            mView.getCCView().getCcTextField().getAdapter().fetchPhoto(finalEntry, null);
                        }

                        @Override
                        public void onError() {

                        }
                    });
                } else if ((avatar != null) && (avatar.getInitials() != null) && (avatar.getColor() != null)) {
                    // The color string must be in a form Color.parseColor accepts, such as
                    // #RRGGBB; otherwise it throws IllegalArgumentException.
                    CharacterDrawable drawable = new CharacterDrawable(avatar.getInitials(), Color.parseColor(avatar.getColor()));
                    entry.getImageView().setImageBitmap(Utils.drawableToBitmap(drawable));
                    mView.getCCView().getCcTextField().getAdapter().fetchPhoto(entry, null);
                }
            }

            if (entry != null) {
                // Chips are added one at a time as each entry is built.
                mView.getCCView().getCcTextField().addRecipient(entry, true);
            }

        }

    }

    /**
     * Undoes what the constructor set up: the LocalStorage listener is removed and the
     * external-mode preference goes back to apply.
     */
    @Override
    public void onDestroy() {
        LocalStorage.getInstance().removeUpdateListener(this);

        PreferencesManager.getInstance().setPrefString("external_mode_state",
                Constants.ExternalModeState.apply.name());
    }

    /**
     * Upload progress is not shown; only the file name and size are displayed.
     */
    @Override
    public void reportProgress(String value) {

    }

    /**
     * Cancels a running upload and shows the cancel message in place of the file name.
     * isUploadInProgress is not changed here; onCancelled is where it is reset.
     */
    @Override
    public void cancelUpload() {

        if (mUploadFileTask != null && !mUploadFileTask.isCancelled()) {

            mUploadFileTask.cancel(true);
            mView.getUploadFileName().setText(mContext.getString(R.string.error_msg_upload_cancel));
            mView.getUploadFileSize().setText("");
        }

    }

    /**
     * Sets or clears the category. It is called as (category, -1) for the default and as (null,
     * index) from the category dialog. (null, -1) clears the field, the subcategory row and all
     * custom fields. Otherwise the index is used against getCategories(true), the same list whose
     * names the dialog showed. The subcategory row is shown only if the category has children.
     */
    private void updateCategory(Category category, int index) {

        if ((index == -1) && (category == null)) {
            setViewVisible(mView.getCategoryTitle(), false);
            setViewVisible(mView.getSubCategoryView().getLayout(), false);
            mView.getCategoryField().setText("");
            mView.getCustomFieldsLayout().removeAllViews();
            mCustomFieldViewMap.clear();
            mView.getCustomFieldsLayout().setVisibility(View.GONE);
        } else {

            setViewVisible(mView.getCategoryTitle(), true);

            if (category == null) {
                // Position in the dialog list equals position in this list, because onClick built
                // the dialog's names from getCategories(true).
                category = (Category) LocalStorage.getInstance().getModel().getCategories(true).get(index);
            }

            Category[] subCategoryArray = category.getChildren();

            if ((subCategoryArray != null) && (subCategoryArray.length > 0)) {
                setViewVisible(mView.getSubCategoryView().getLayout(), true);
            } else {
                setViewVisible(mView.getSubCategoryView().getLayout(), false);
            }

            // The name must be written before updateSubCategory, which reads the category back
            // from this field.
            mView.getCategoryField().setText(category.getName());

            // Clears any old subcategory, since it belonged to the previous category; this also
            // rebuilds the custom fields once.
            updateSubCategory(-1);

            Category subCategory = null;

            updateCustomFields(category, subCategory);
        }

    }

    /**
     * Sets or clears the subcategory of the category currently named in the field. An index counts
     * into that category's children array, in the same order as the names built in onClick. -1
     * clears the text and caption. Both branches rebuild the custom fields for the resulting pair.
     */
    private void updateSubCategory(int index) {

        Model model = LocalStorage.getInstance().getModel();
        String category = mView.getCategoryField().getText().toString();
        Category cat = model.getCategory(category);

        if (index != -1) {

            setViewVisible(mView.getSubCategoryTitle(), true);

            Category subCategory = cat.getChildren()[index];

            mView.getSubCategoryField().setText(subCategory.getName());

            updateCustomFields(cat, subCategory);

        } else {

            setViewVisible(mView.getSubCategoryTitle(), false);

            mView.getSubCategoryField().setText("");

            Category subCat = null;
            updateCustomFields(cat, subCat);
        }
    }

    /**
     * Takes a dropdown choice from onReturnValue. The field name comes from the intent, and the
     * chosen position is turned into the stored option value by getOptionValue before both the
     * field and its view are updated.
     */
    private void updateCustomFieldDropDown(int position, Intent intent){
        String customFiledName = intent.getStringExtra("custom_field_name");
        CustomFieldView view = mCustomFieldViewMap.get(customFiledName);
        CustomFieldValue value = view.getField();

        String option = value.getOptionValue(position);

        value.setValue(option);
        view.setValue(option);
        view.onAccept();
    }


    /**
     * No selection (-1) is clamped to 0, so the first Priority constant is chosen. The index is
     * used against Priority.values() order, and the constant's toString is shown.
     */
    private void updatePriority(int index) {

        if (index < 0) {
            index = 0;
        }

        Constants.Priority priority = Constants.Priority.values()[index];

        mView.getPriorityField().setText(priority.toString());

    }

    /**
     * An index into model.getDepartments(), the list whose names the dialog showed; -1 clears the
     * field and hides its caption.
     */
    private void updateDepartment(int index) {

        if (index != -1) {
            setViewVisible(mView.getDepartmentTitle(), true);
            Model model = LocalStorage.getInstance().getModel();
            Department department = (Department) model.getDepartments().get(index);
            mView.getDepartmentField().setText(department.getName());
        } else {
            setViewVisible(mView.getDepartmentTitle(), false);
            mView.getDepartmentField().setText("");
        }

    }

    /**
     * Same rule as departments: the index counts into model.getSites(), and -1 clears.
     */
    private void updateSite(int index) {

        if (index != -1) {
            setViewVisible(mView.getSiteTitle(), true);
            Model model = LocalStorage.getInstance().getModel();
            Site site = (Site) model.getSites().get(index);
            mView.getSiteField().setText(site.getName());
        } else {
            setViewVisible(mView.getSiteTitle(), false);
            mView.getSiteField().setText("");
        }

    }

    /**
     * Hidden views use GONE, not INVISIBLE, so they take no space in the layout.
     */
    private void setViewVisible(View view, boolean visible) {

        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * Wires every interactive view to this presenter. Each view's tag is an IncidentUpdateType,
     * and onClick and onLongClick dispatch on the tag's name, so a view without a tag does
     * nothing. Requester and assignee views also get long-click handlers that show details. The
     * method ends by registering for LocalStorage updates; onDestroy removes that registration.
     */
    private void setListener() {

        mView.getAttachImage().setOnClickListener(this);
        mView.getAttachImage().setTag(Constants.IncidentUpdateType.IncidentAttachment);

        mView.getRequesterName().setOnClickListener(this);
        mView.getRequesterName().setOnLongClickListener(this);
        mView.getRequesterName().setTag(Constants.IncidentUpdateType.Requester);

        mView.getRequesterImage().setOnClickListener(this);
        mView.getRequesterImage().setOnLongClickListener(this);
        mView.getRequesterImage().setTag(Constants.IncidentUpdateType.Requester);

        mView.getRequesterInitials().setOnClickListener(this);
        mView.getRequesterInitials().setOnLongClickListener(this);
        mView.getRequesterInitials().setTag(Constants.IncidentUpdateType.Requester);

        // The title caption follows whether text is present, and typing clears a previous
        // mandatory error.
        mView.getTitleField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setViewVisible(mView.getTitleFieldTitle(), editable.length() > 0);

                if (editable.length() > 0) {
                    mView.getTitleView().onAccept();
                }
            }
        });

        // The description only toggles its caption; its mandatory state is never checked in
        // validate.
        mView.getDescriptionField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setViewVisible(mView.getDescriptionTitle(), editable.length() > 0);
            }
        });

        // Tapping the description opens the full-screen text area instead of editing in place.
        mView.getDescriptionField().setOnClickListener(this);
        mView.getDescriptionField().setTag(Constants.IncidentUpdateType.Description);

        mView.getPriorityField().setOnClickListener(this);
        mView.getPriorityField().setTag(Constants.IncidentUpdateType.Priority);

        mView.getCategoryField().setOnClickListener(this);
        mView.getCategoryField().setTag(Constants.IncidentUpdateType.Category);

        mView.getSubCategoryField().setOnClickListener(this);
        mView.getSubCategoryField().setTag(Constants.IncidentUpdateType.Subcategory);

        mView.getDueDateField().setOnClickListener(this);
        mView.getDueDateField().setTag(Constants.IncidentUpdateType.DueDate);

        mView.getSiteField().setOnClickListener(this);
        mView.getSiteField().setTag(Constants.IncidentUpdateType.Site);

        mView.getDepartmentField().setOnClickListener(this);
        mView.getDepartmentField().setTag(Constants.IncidentUpdateType.Department);

        mView.getAssigneeName().setOnLongClickListener(this);
        mView.getAssigneeName().setOnClickListener(this);
        mView.getAssigneeName().setTag(Constants.IncidentUpdateType.Assign);

        mView.getAssigneeImage().setOnLongClickListener(this);
        mView.getAssigneeImage().setOnClickListener(this);
        mView.getAssigneeImage().setTag(Constants.IncidentUpdateType.Assign);

        mView.getAssigneeGroupImage().setOnClickListener(this);
        mView.getAssigneeGroupImage().setOnLongClickListener(this);
        mView.getAssigneeGroupImage().setTag(Constants.IncidentUpdateType.Assign);

        mView.getAssigneeInitials().setOnClickListener(this);
        mView.getAssigneeInitials().setOnLongClickListener(this);
        mView.getAssigneeInitials().setTag(Constants.IncidentUpdateType.Assign);

        // The CC field is not focusable, so chips change only through the CC dialog, which a tap
        // opens.
        mView.getCcField().setOnClickListener(this);
        mView.getCcField().setTag(Constants.IncidentUpdateType.CC);
        mView.getCcField().setFocusable(false);

        // Recipients are split RFC 822 style, suggestions start after one character, and the
        // adapter starts with an empty group list.
        mView.getCcField().setTokenizer(new Rfc822Tokenizer());
        mView.getCcField().setThreshold(1);
        mView.getCcField().setAdapter(new GroupRecipientAdapter(mContext, 4, new ArrayList<>()));
        // Any chip change re-evaluates the CC caption and clears the field's error.
        mView.getCcField().setChipListener(new RecipientEditTextView.IChipListener() {
            @Override
            public void onDataChanged() {
                boolean hasCCRecipients = (mView.getCcField().getChosenRecipients() != null) && (mView.getCcField().getChosenRecipients().size() > 0);
                setViewVisible(mView.getCcTitle(), hasCCRecipients);
                mView.getCCView().onAccept();
            }
        });

        // Needed for onUpdateServer and onError to receive attachment and create results.
        LocalStorage.getInstance().addUpdateListener(this);

    }

    /**
     * Builds the custom-field payload, keyed by each field's index as a string. Each entry holds
     * an empty "id", the "custom_field_id" and the "value". For example, an untouched check box
     * with index 3 becomes "3" mapped to value "0". A JSONException stops the loop, and the fields
     * added so far are still returned.
     */
    private JSONObject getJsonCustomFields() {

        JSONObject jsonCustomFields = new JSONObject();

        try {

            for (CustomFieldView cFieldView : mCustomFieldViewMap.values()) {

                CustomFieldValue field = cFieldView.getField();

                if (field != null) {

                    JSONObject cField = new JSONObject();
                    cField.put("id", "");
                    cField.put("custom_field_id", field.getCustomFieldId());

                    // Check box fields with no value are posted as "0" rather than an empty
                    // string. They are also the only type left out of the mandatory check in
                    // validateCustomFields, so an untouched one still reaches the request.
                    if(field.getType() == Constants.CustomFieldType.CheckBox.getType() && TextUtils.isEmpty(field.getValue())) {
                        cField.put("value", "0");

                    } else {
                        cField.put("value", field.getValue());
                    }

                    // Two fields with the same index would share a key, and the later one
                    // overwrites the earlier.
                    jsonCustomFields.put(String.valueOf(field.getIndex()), cField);

                }

            }

        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        return jsonCustomFields;
    }

    /**
     * Same display format as getCcArray, but reads the field directly and returns an empty array,
     * not null, when there are no chips.
     */
    public String[] buildCCArray() {

        String[] array = new String[0];
        Set<RecipientEntry> list = mView.getCcField().getChosenRecipients();

        if (list != null && list.size() > 0) {

            array = new String[list.size()];

            int i = 0;

            for (RecipientEntry entry : list) {

                String string = TextUtils.isEmpty(entry.getDestination()) ? entry.getDisplayName() :  entry.getDisplayName() + " <" + entry.getDestination() + ">";

                array[i++] = string;

            }

        }

        return array;
    }

    /**
     * Opens TextAreaActivity with the current description; the result comes back under
     * REQUEST_DESCRIPTION and replaces the text.
     */
    private void openDescArea() {
        Intent intent = new Intent(mContext, TextAreaActivity.class);
        intent.putExtra("title", DESCRIPTION_TAG);
        intent.putExtra("text_area", mView.getDescriptionField().getText().toString());
        mView.startActivityForResult(intent, Constants.REQUEST_DESCRIPTION);

        // The slide-up transition is applied only when the context is an Activity.
        if(mContext instanceof Activity) ((Activity)mContext).overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    private void takePhoto() {
        // The target file is kept in a field so the camera result knows what to upload.
        mImageCameraFile = Utils.getOutputMediaFile();
        Intent camera = Utils.takePhoto(mImageCameraFile);
        // The camera is launched only when Utils returns an intent for the chosen file.
        if (camera != null) mView.startActivityForResult(camera, Constants.REQUEST_CAMERA);
    }

    private void attachFile() {
        Intent gallery = Utils.attachFile();
        // The file picker is wrapped in a system chooser with a localized title.
        if (gallery != null)
            mView.startActivityForResult(Intent.createChooser(gallery, mContext.getString(R.string.select_file_desc)),
                    Constants.REQUEST_FILE);
    }

    /**
     * Offers camera or file; onClick opens this only while no upload is running.
     */
    private void showAttachmentPopup(View anchor) {
        PopupMenu popupMenu = new PopupMenu(mContext, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_attachment, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.take_photo:
                        takePhoto();
                        return true;
                    case R.id.attach_file:
                        attachFile();
                        return true;
                    default:
                        return false;

                }
            }
        });

        popupMenu.show();
    }

    /**
     * Adds a row for a finished upload and shows the list on the first one. The id list is kept in
     * onUpdateServer, not here. Rows are keyed by attachment id so removeAttachment can find them.
     */
    private void addAttachment(Attachment attachment) {

        if (mView.getAttachmentLayout().getVisibility() != View.VISIBLE) {
            setAttachmentsEnabled(true);
        }

        TextView attachmentView = Utils.getAttachmentView(mContext, Constants.ActionType.CreateIncident, attachment, 48, true, true);
        mView.getAttachmentLayout().addView(attachmentView);
        mAttachmentViewMap.put(attachment.getId(), attachmentView);

    }

    /**
     * Removes the row, the map entry and the id for a deleted attachment, and hides the list once
     * the last row is gone.
     */
    public void removeAttachment(AttachmentId attachmentId) {

        mView.getAttachmentLayout().removeView(mAttachmentViewMap.get(attachmentId.getId()));
        mAttachmentViewMap.remove(attachmentId.getId());
        attachments.remove(attachmentId.getId());

        if (mAttachmentViewMap.isEmpty()) {
            setAttachmentsEnabled(false);
        }

    }

    /**
     * Controls only the visibility of the attachment list; the attach button stays active either
     * way.
     */
    private void setAttachmentsEnabled(boolean enabled) {
        if(enabled) {
            mView.getAttachmentLayout().setVisibility(View.VISIBLE);
        } else {
            mView.getAttachmentLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Date dialog callback. objectType is the IncidentUpdateType passed to ShowDateDialog, and
     * only DueDate is handled. The date is shown in medium format, which is the format
     * validateDueDateField parses back.
     */
    @Override
    public void setDate(Date date, Object objectType) {

        if (objectType == null) {
            return;
        }

        // Converted by name, so the type must be an IncidentUpdateType constant name.
        Constants.IncidentUpdateType type = Constants.IncidentUpdateType.valueOf(objectType.toString());

        if (type == null) {
            return;
        }

        switch (type) {
            case DueDate:
                mView.getDueDateField().setText(DateUtils.getMediumFormattedDate(date));
                setViewVisible(mView.getDueDateTitle(), true);
                mView.getDueDateView().onAccept();
                break;
            default:
                break;
        }

    }

    /**
     * Dispatches a tap by the view's tag. Choice dialogs get the current selection's index, found
     * by matching the field text, and report back through onReturnValue. Search and CC dialogs
     * report back through onActivityResult.
     */
    @Override
    public void onClick(View v) {

        Object objectType = v.getTag();

        if (objectType == null) {
            return;
        }

        Constants.IncidentUpdateType type = Constants.IncidentUpdateType.valueOf(objectType.toString());

        if (type == null) {
            return;
        }

        Model model = LocalStorage.getInstance().getModel();

        switch (type) {
            case Description:
                openDescArea();
                break;
            case IncidentAttachment:

                // While an upload runs, the popup is refused with a toast, so at most one upload
                // is tracked at a time.
                if(!isUploadInProgress) {
                    showAttachmentPopup(v);
                } else {
                    ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress), Toast.LENGTH_SHORT);
                }
                break;
            case DueDate:

                // The field text goes through DateUtils.getFixedDate before it becomes the
                // dialog's starting date.
                String date = mView.getDueDateField().getText().toString();
                date = DateUtils.getFixedDate(date);

                ShowDateDialog dialog = new ShowDateDialog(mContext, date, this, Constants.IncidentUpdateType.DueDate, false);

                dialog.show();
                break;
            case Requester:
                // The context is cast to Activity here and for the other search dialogs, so this
                // presenter needs an Activity context.
                DialogUtils.openSearchDialog((Activity) mContext, mContext.getString(R.string.dialog_title_requester),
                        mContext.getString(R.string.action_title_requester), Constants.REQUEST_DIALOG_REQUESTER, true, null, false);
                break;
            case Assign:
                DialogUtils.openSearchDialog((Activity) mContext, mContext.getString(R.string.dialog_title_assignee),
                        mContext.getString(R.string.action_title_assignee), Constants.REQUEST_DIALOG_ASSIGNEE, false, null, false);
                break;
            case Priority:
                String[] priorities = Utils.getPrioritiesArray();
                // The current priority is found by matching the field text against the dialog's
                // labels.
                int selectedPriority = Utils.getArraySelectedIndex(priorities, mView.getPriorityField().getText().toString());
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_priority),
                        Constants.REQUEST_DIALOG_PRIORITY, selectedPriority, priorities, false, this, false);
                break;
            case Category:
                List<JsonSerializable> categories = model.getCategories(true);
                String[] categoryNames = Utils.convertJsonListToArray(categories);
                // List.indexOf gives -1 when no category is shown or the name is unknown, so the
                // dialog opens with nothing selected.
                int selectedCategory = categories.indexOf(model.getCategory(mView.getCategoryField().getText().toString()));
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_category),
                        Constants.REQUEST_DIALOG_CATEGORY, selectedCategory, categoryNames, true, this, false);
                break;
            case Subcategory:
                Category category = model.getCategory(mView.getCategoryField().getText().toString());
                if (category != null) {
                    // Subcategory labels use each child's toString, in the same order
                    // updateSubCategory indexes into.
                    String[] subCategoryNames = new String[category.getChildren().length];
                    for (int i = 0; i < category.getChildren().length; i++) {
                        subCategoryNames[i] = category.getChildren()[i].toString();
                    }
                    String subCategoryName = mView.getSubCategoryField().getText().toString();
                    // An empty subcategory field opens the dialog with no selection.
                    int selectedSubCategory = !TextUtils.isEmpty(subCategoryName) ? Utils.getArraySelectedIndex(subCategoryNames, subCategoryName) : -1;
                    DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_subcategory),
                            Constants.REQUEST_DIALOG_SUBCATEGORY, selectedSubCategory, subCategoryNames, true, this, false);
                }
                break;
            case Site:
                String[] siteNames = Utils.convertJsonListToArray(LocalStorage.getInstance().getModel().getSites());
                Site site = model.getSite(mView.getSiteField().getText().toString());
                // The site list is read twice from the model, and the same order is assumed for
                // names and indexes.
                int selectedSite = model.getSites().indexOf(site);
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_site),
                        Constants.REQUEST_DIALOG_SITE, selectedSite, siteNames, true, this, false);
                break;
            case Department:
                String[] departmentNames = Utils.convertJsonListToArray(model.getDepartments());
                Department department = model.getDepartment(mView.getDepartmentField().getText().toString());
                int selectedDepartment = model.getDepartments().indexOf(department);
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_department),
                        Constants.REQUEST_DIALOG_DEPARTMENT, selectedDepartment, departmentNames, true, this, false);
                break;
            case CC:
                // The CC dialog is seeded with the current chips as group JSON from createCCArray.
                DialogUtils.openCCDialog((Activity) mContext, mContext.getString(R.string.dialog_title_cc),
                        mContext.getString(R.string.action_title_user), Constants.REQUEST_DIALOG_CC, null, createCCArray(), null, false);
                break;
            default:
                break;
        }
    }

    /**
     * Long press shows details of the chosen assignee or requester. It returns false when there is
     * no tag or nothing is selected, so the press stays unconsumed. An assignee counts as a user
     * when is_user equals "true" ignoring case; otherwise the group dialog opens.
     */
    @Override
    public boolean onLongClick(View v) {

        Object objectType = v.getTag();

        if (objectType == null) {
            return false;
        }

        Constants.IncidentUpdateType type = Constants.IncidentUpdateType.valueOf(objectType.toString());

        if (type == null) {
            return false;
        }

        switch (type) {

            case Assign:
                if (mAssignee == null) {
                    return false;
                } else {

                    if ((mAssignee.is_user() == null) || !(mAssignee.is_user().toLowerCase().equals("true"))) {
                        DialogUtils.openGroupDialog(mContext, mAssignee, false);
                    } else {
                        DialogUtils.openUserDialog(mContext, mAssignee, false);
                    }

                    return true;
                }
            case Requester:
                if( mRequester == null) {
                    return false;
                } else {
                    DialogUtils.openUserDialog(mContext, mRequester, false);
                    return true;
                }
            default:
                return false;
        }

    }

    /**
     * Single-choice results. "selected_item" defaults to -1, which the update methods treat as
     * clearing; priority treats it as the first entry instead.
     */
    @Override
    public void onReturnValue(Intent data) {

        int request = data.getIntExtra("request_type", 0);
        int index = data.getIntExtra("selected_item", -1);

        switch (request) {
            case Constants.REQUEST_DIALOG_CATEGORY: // category
                // (null, -1) clears the category, so choosing nothing in the dialog empties it.
                updateCategory(null, index);
                mView.getCategoryView().onAccept();
                break;
            case Constants.REQUEST_DIALOG_SUBCATEGORY: // subcategory
                updateSubCategory(index);
                mView.getSubCategoryView().onAccept();
                break;
            case Constants.REQUEST_DIALOG_DEPARTMENT: // department
                updateDepartment(index);
                break;
            case Constants.REQUEST_DIALOG_SITE: // site
                updateSite(index);
                break;
            case Constants.REQUEST_DIALOG_PRIORITY: // priority
                updatePriority(index);
                break;
            case Constants.REQUEST_CUSTOM_FIELD_DIALOG: // custom field drop down
                // Dropdown custom fields pass this presenter as their dialog callback, so their
                // choices land here.
                updateCustomFieldDropDown(index, data);
                break;
            default:
                break;
        }

    }

    /**
     * Server results from LocalStorage. A typed result belongs to an attachment: an upload adds
     * the id and the row, and a deletion removes them. An untyped CreateIncident result means the
     * incident was created: the progress dialog is dismissed and the screen closes.
     */
    @Override
    public void onUpdateServer(UpdateObject object) {
        Object updateType = object.getUpdateType();
        if(updateType != null) {
            // The update type is cast to IncidentUpdateType; only the two attachment cases act.
            switch ((Constants.IncidentUpdateType)updateType) {
                case IncidentAttachment:
                    Attachment attachment = (Attachment) object.getResponseObject();
                    // An attachment with an empty id still gets a row but is left out of the ids
                    // sent with the incident.
                    if(!TextUtils.isEmpty(attachment.getId())) attachments.add(attachment.getId());

                    addAttachment(attachment);
                    // The upload counts as finished only now that the server has stored the
                    // attachment, not when the upload task returned.
                    isUploadInProgress = false;
                    mView.getUploadFileName().setText("");
                    mView.getUploadFileSize().setText("");
                    mView.getUploadingLayout().setVisibility(View.GONE);
                    ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_successfully));
                    break;
                case DeleteAttachment:
                    AttachmentId attachmentId = (AttachmentId) object.getResponseObject();
                    removeAttachment(attachmentId);
                    break;
            }
        } else {

            if (object.getActionType() == Constants.ActionType.CreateIncident) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                mView.close();
            }

        }

    }

    @Override
    public void onUpdateLocal(UpdateObject object) {

    }

    /**
     * Handles failures. A CreateIncident failure dismisses the progress dialog and shows a failure
     * snackbar, leaving the form as filled. An attachment failure resets the upload state so
     * another file can be tried.
     */
    @Override
    public void onError(UpdateObject object) {

        switch (object.getActionType()) {
            case CreateIncident:
                if (mProgressDialog != null) mProgressDialog.dismiss();
                if(mSnackBar != null) mSnackBar.hide();
                mSnackBar = DialogUtils.showSlaSnackbar(mContext.getString(R.string.error_incident_failed_to_created), mContext.getString(R.string.snackbar_button_ok), NewIncidentPresenterImp.this);
                break;
        }

        // Separate from the switch because attachment errors are identified by update type, not by
        // action type.
        if(object.getUpdateType() != null && object.getUpdateType() == Constants.IncidentUpdateType.IncidentAttachment) {
            isUploadInProgress = false;
            mView.getUploadFileName().setText("");
            mView.getUploadFileSize().setText("");
            mView.getUploadingLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Snackbar clicks need no action; the snackbar only reports a message.
     */
    @Override
    public void onMessageClick(String messageId) {

    }



    /**
     * Updater given to editable custom-field views. It stores the new value on the field it was
     * built for, then looks up the view by that field's name at call time and refreshes it. If no
     * view has that name, only the field object changes.
     */
    private class CustomFieldUpdaterImp implements UpdatePersonView.CustomFieldUpdater {


        private CustomFieldValue mField;

        public CustomFieldUpdaterImp(CustomFieldValue field) {
            mField = field;
        }

        @Override
        public void update(String value) {
            mField.setValue(value);
            CustomFieldView view = mCustomFieldViewMap.get(mField.getName());
            if(view != null) {
                view.setValue(value);
                view.onAccept();
            }
        }
    }
}
