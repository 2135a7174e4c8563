/*
 * Drives the attribute panel of one incident screen. It loads the incident through the
 * LocalStorage singleton and fills in state, priority, assignee, requester, CC chips, category,
 * subcategory, due date, site, department, request variables and form-driven custom fields, then
 * turns taps into search, choice and date dialogs. Most edits follow one round trip: the previous
 * value is saved in mLastValueMap and LocalStorage is asked to update; onUpdateLocal then redraws
 * the field and marks it updating, onUpdateServer marks it accepted, and onError redraws the saved
 * value and rolls the store back. While a custom form has empty mandatory fields, category and
 * subcategory choices can be held in temporary fields and a snackbar asks for the fields. Only
 * when the last of those fields is filled are the field values and categories sent together.
 * Listeners are attached and the panel is filled only after the incident arrives, and onDestroy
 * unregisters the presenter from LocalStorage.
 */
package com.ixlanor.helpdesk.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.ex.chips.GroupRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.listener.UpdateValue;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Category;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.CustomForm;
import com.ixlanor.helpdesk.model.CustomFormField;
import com.ixlanor.helpdesk.model.Department;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.RequestVariable;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.model.Site;
import com.ixlanor.helpdesk.model.State;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.model.ValueObject;
import com.ixlanor.helpdesk.presenter.api.IncidentAttrPresenter;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;
import com.ixlanor.helpdesk.view.api.IncidentAttrView;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;
import com.ixlanor.helpdesk.view.custom_field.CheckBoxCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.CustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.DateCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.DateTimeCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.DropDownCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.EditTextCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.TextAreaCustomFieldView;
import com.ixlanor.helpdesk.view.custom_field.UserCustomFieldView;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;
import com.ixlanor.helpdesk.view.dialog.ShowDateDialog;
import com.ixlanor.helpdesk.view.snackbar.SnackBar;
import com.ixlanor.helpdesk.view.variable.AttachmentVariableView;
import com.ixlanor.helpdesk.view.variable.TextVariableView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IncidentAttrPresenterImp implements IncidentAttrPresenter, View.OnClickListener, DateDialogCallback, View.OnLongClickListener, UpdateListener, SingleChoiceDialogCallback, SnackBar.OnMessageClickListener {
    private static final String TAG = "IncidentAttrPresenterImp";
    private Context mContext;
    private IncidentAttrView mView;
    private String mIncidentId;
    /**
     * Value each attribute had before the latest edit, keyed by update type; onError reads it back
     * to redraw the field and roll LocalStorage back. onUpdateServer also refreshes the entries
     * for Assign, Priority and State after a confirmed update.
     */
    private Map<Constants.IncidentUpdateType, Object> mLastValueMap = new HashMap<>();
    /**
     * Custom field views of the current form keyed by form field name; cleared and refilled on
     * every buildCustomFields call and used to route server, local and error callbacks to the
     * right field view.
     */
    private Map<String, CustomFieldView> mCustomFieldViewMap = new HashMap<>();
    /**
     * Cached cast of the view's activity, filled lazily by getIncidentActivity.
     */
    private IncidentActivity mIncidentActivity;
    /**
     * Set while populateCC is adding chips, so a call made during that time returns at once.
     */
    private boolean isPopulateCC = false;
    /**
     * True only while a GetIncident response is being applied; during that time buildCustomFields
     * does not flag empty mandatory fields as pending, so the first render shows no warnings.
     */
    private boolean isPopulated = false;
    /**
     * Mandatory custom fields of the current form that are still waiting for a value; a non-empty
     * list makes isCustomFieldPending true and holds back category, subcategory and custom field
     * updates.
     */
    private List<CustomFieldValue> mCustomFieldMandatoryList = new ArrayList<>();
    /**
     * Incident loaded from LocalStorage; null until onUpdateServer receives GetIncident, so
     * methods that read it must not run before then.
     */
    private Incident mIncident;
    /**
     * Set when the user taps the snackbar button; while true, showMandatoryMessage shows nothing.
     * buildCustomFields clears it whenever a new form is built.
     */
    private boolean isPopupPendingHide = false;
    /**
     * Category chosen while mandatory fields were pending; it is held here instead of being sent,
     * and getCategoryOrTemp prefers it over the incident's own category. tempSubCategory plays the
     * same role for the subcategory.
     */
    private Category tempCategory = null;
    private Category tempSubCategory = null;

    /**
     * Registers for LocalStorage callbacks before asking for the incident, so the GetIncident
     * answer can reach onUpdateServer; no view is wired until that answer arrives.
     */
    public IncidentAttrPresenterImp(Context mContext, IncidentAttrView mView, String mIncidentId) {
        this.mContext = mContext;
        this.mView = mView;
        this.mIncidentId = mIncidentId;
        LocalStorage.getInstance().addUpdateListener(this);
        LocalStorage.getInstance().getIncident(mIncidentId);
    }

    /**
     * Gives each clickable part of the panel this presenter as listener and an IncidentUpdateType
     * as tag. onClick and onLongClick turn the tag back into the type with valueOf, so every tag
     * must match a switch case there. Assignee and requester parts also get long clicks, which
     * open a detail dialog. Called once per loaded incident from onUpdateServer.
     */
    private void setListener() {
        mView.getDueDateView().getField().setOnClickListener(this);
        mView.getDueDateView().getField().setTag(Constants.IncidentUpdateType.DueDate);

        mView.getAssigneeView().getName().setOnClickListener(this);
        mView.getAssigneeView().getName().setOnLongClickListener(this);
        mView.getAssigneeView().getName().setTag(Constants.IncidentUpdateType.Assign);

        mView.getAssigneeView().getImage().setOnClickListener(this);
        mView.getAssigneeView().getImage().setOnLongClickListener(this);
        mView.getAssigneeView().getImage().setTag(Constants.IncidentUpdateType.Assign);

        mView.getAssigneeView().getGroupImg().setOnClickListener(this);
        mView.getAssigneeView().getGroupImg().setOnLongClickListener(this);
        mView.getAssigneeView().getGroupImg().setTag(Constants.IncidentUpdateType.Assign);

        mView.getAssigneeView().getInitials().setOnClickListener(this);
        mView.getAssigneeView().getInitials().setOnLongClickListener(this);
        mView.getAssigneeView().getInitials().setTag(Constants.IncidentUpdateType.Assign);

        mView.getRequesterView().getName().setOnClickListener(this);
        mView.getRequesterView().getName().setOnLongClickListener(this);
        mView.getRequesterView().getName().setTag(Constants.IncidentUpdateType.Requester);

        mView.getRequesterView().getImage().setOnClickListener(this);
        mView.getRequesterView().getImage().setOnLongClickListener(this);
        mView.getRequesterView().getImage().setTag(Constants.IncidentUpdateType.Requester);

        mView.getRequesterView().getInitials().setOnClickListener(this);
        mView.getRequesterView().getInitials().setOnLongClickListener(this);
        mView.getRequesterView().getInitials().setTag(Constants.IncidentUpdateType.Requester);

        mView.getStateView().getField().setOnClickListener(this);
        mView.getStateView().getField().setTag(Constants.IncidentUpdateType.State);

        mView.getSiteView().getField().setOnClickListener(this);
        mView.getSiteView().getField().setTag(Constants.IncidentUpdateType.Site);

        mView.getDepartmentView().getField().setOnClickListener(this);
        mView.getDepartmentView().getField().setTag(Constants.IncidentUpdateType.Department);

        mView.getCategoryView().getField().setOnClickListener(this);
        mView.getCategoryView().getField().setTag(Constants.IncidentUpdateType.Category);

        mView.getSubcategoryView().getField().setOnClickListener(this);
        mView.getSubcategoryView().getField().setTag(Constants.IncidentUpdateType.Subcategory);

        mView.getPriorityView().getField().setOnClickListener(this);
        mView.getPriorityView().getField().setTag(Constants.IncidentUpdateType.Priority);

        mView.getCCView().getCcTextField().setOnClickListener(this);
        mView.getCCView().getCcTextField().setTag(Constants.IncidentUpdateType.CC);
        // Not focusable, so a tap reaches the click listener and opens the CC dialog instead of
        // starting text input.
        mView.getCCView().getCcTextField().setFocusable(false);
        mView.getCCView().getCcTextField().setTokenizer(new Rfc822Tokenizer());

        // Suggestions start after one typed character; the adapter starts with an empty list.
        mView.getCCView().getCcTextField().setThreshold(1);
        mView.getCCView().getCcTextField().setAdapter(new GroupRecipientAdapter(mContext, 4, new ArrayList<>()));

        // On every chip change the CC title is shown only while the field holds text, the same
        // rule updateCcUi applies to the stored list.
        mView.getCCView().getCcTextField().setChipListener(new RecipientEditTextView.IChipListener() {
            @Override
            public void onDataChanged() {
                setViewVisible(mView.getCCView().getTitle(), !TextUtils.isEmpty(mView.getCCView().getCcTextField().getText()));
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view gives up its space in the layout.
     */
    private void setViewVisible(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every attribute row from mIncident. Category is drawn before subcategory because
     * updateCategory clears the subcategory field, and both pass false so no form is built;
     * buildCustomFields then builds the form once for the pair. A due date is parsed only when
     * due_at is non-empty, and variables are built only when there is at least one.
     */
    private void populateIncident() {
        mView.getStateView().getField().setText(mIncident.getState());
        setStateColor(LocalStorage.getInstance().getModel().getState(mIncident.getState()));

        updatePriority(mIncident.getPriority());

        updateAssign(mIncident.getAssignee());

        updateCcUi();

        updateCategory(mIncident.getCategory(), false);

        updateSubCategory(mIncident.getSubcategory(), false);

        buildCustomFields(mIncident.getCategory(), mIncident.getSubcategory());

        updateDueDate(!TextUtils.isEmpty(mIncident.getDue_at()) ? DateUtils.createDate(mIncident.getDue_at()) : null);

        updateSite(mIncident.getSite());

        updateDepartment(mIncident.getDepartment());

        if (mIncident.getRequestVariables() != null && mIncident.getRequestVariables().length > 0)
            buildVariablesFields(mIncident.getRequestVariables());

        updateRequester(mIncident.getRequester());
    }

    /**
     * Replaces all chips with the incident's CC list. Each entry is split at '<': for a string of
     * the form "Name <mail>" the name is "Name" and the mail is the second part with its last
     * character, the closing bracket, dropped; without '<' the name doubles as the mail. Matching
     * group entries become group chips numbered from 1 in list order, and all others become plain
     * chips.
     */
    @Override
    public void populateCC() {
        // Does nothing while a previous call is still adding chips or before the incident has
        // loaded.
        if (!isPopulateCC && mIncident != null) {
            mView.getCCView().getCcTextField().removeAllRecipients(false);
            // An incident without a CC list ends with no chips and with the guard flag left unset.
            if (mIncident.getCc() == null) return;
            isPopulateCC = true;
            String[] ccList = mIncident.getCc();
            int length = ccList.length;
            int chipsGroupIndex = 0;
            for (int i = 0; i < length; i++) {
                final RecipientEntry entry;
                final String cc = ccList[i];
                String[] temp = cc.split("<");
                String name = temp[0].trim();
                String email = name;
                if (temp.length > 1) {
                    email = temp[1].substring(0, temp[1].length() - 1);
                }
                final Group group = mIncident.getCcGroup(name);
                // A group chip needs both a CC group matching the name and a bracket part; a bare
                // name always becomes a plain chip.
                if (group != null && temp != null && temp.length > 1) {
                    chipsGroupIndex += 1;
                    entry = RecipientEntry.constructGroupEntry(group, chipsGroupIndex);
                    // A dropdown row is inflated only to supply the image view that the group chip
                    // draws its icon from.
                    View view = LayoutInflater.from(mContext).inflate(R.layout.chips_recipient_dropdown_item, null, false);
                    RoundedImageView img = (RoundedImageView) view.findViewById(R.id.chipsIcon);
                    entry.setImageView(img);
                    Avatar avatar = group.getAvatar();
                    if (avatar != null && avatar.getAvatar_url() != null) {
                        // The avatar image loads asynchronously; only after it succeeds is the
                        // adapter asked to refresh the chip photo, so a failed load leaves the
                        // chip without one.
                        Picasso.with(mContext).load(avatar.getAvatar_url()).into(img, new Callback() {
                            @Override
                            public void onSuccess() {
                                mView.getCCView().getCcTextField().getAdapter().fetchPhoto(entry, null);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    } else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null) {
                        // Without an image URL, the initials and color are drawn into a bitmap at
                        // once and the chip photo is refreshed straight away.
                        CharacterDrawable drawable = new CharacterDrawable(avatar.getInitials(), Color.parseColor(avatar.getColor()));
                        entry.getImageView().setImageBitmap(Utils.drawableToBitmap(drawable));
                        mView.getCCView().getCcTextField().getAdapter().fetchPhoto(entry, null);
                    }
                } else {
                    entry = RecipientEntry.constructFakeEntry(name, email, true);
                }
                mView.getCCView().getCcTextField().addRecipient(entry, true);
            }
            // Cleared after the loop so the next call can run.
            isPopulateCC = false;
        }
    }

    @Override
    public void onDestroy() {
        // Stops LocalStorage callbacks once the screen goes away; without this the presenter keeps
        // receiving updates for a view that no longer exists.
        LocalStorage.getInstance().removeUpdateListener(this);
    }

    /**
     * Colors the state field from the state's color set; a null state, a state without a color
     * set, or a set name that Constants does not map leaves the background as it was.
     */
    private void setStateColor(State state) {
        if (state != null && state.getColorSet() != null) {
            Constants.StateColorSet stateColorSet = Constants.StateColorSet.getStateColorSet(state.getColorSet());
            if (stateColorSet != null) {
                mView.getStateView().getField().setBackgroundColor(Color.parseColor(stateColorSet.getColor()));
            }
        }
    }

    /**
     * Rebuilds the custom form for a category and subcategory pair. Old views, the view map and
     * the mandatory list are cleared first, so nothing from the previous form stays pending. For
     * each form field whose type Constants recognizes, a CustomFieldValue starts from the form's
     * default value. The same object goes into the list that replaces the incident's custom fields
     * and into the view built for it.
     */
    private void buildCustomFields(Category category, Category subCategory) {
        // A new form may show the mandatory message again even if it was dismissed for the
        // previous form.
        isPopupPendingHide = false;
        List<CustomFieldValue> customFieldListValue = new ArrayList<>();
        mView.getCustomFieldLayout().removeAllViews();
        mCustomFieldViewMap.clear();
        mCustomFieldMandatoryList.clear();
        // With no form for this pair the layout is left empty and the incident's custom fields are
        // left unchanged.
        CustomForm customForm = LocalStorage.getInstance().getModel().getIncidentCustomForm(category, subCategory);
        if (customForm != null) {
            mView.getCustomFieldLayout().setVisibility(View.VISIBLE);
            Constants.CustomFieldType fieldType;
            for (CustomFormField formField : customForm.getFormFields()) {
                fieldType = Constants.CustomFieldType.getCustomFieldType(formField.getType());
                if (fieldType != null) {
                    CustomFieldValue field = new CustomFieldValue(formField.getCustomField().getId(), formField.getName(), formField.getType(), formField.getCustomField().getValue(), formField.isMandatory(), formField.getOrder());
                    String value = mIncident.getCustomFieldValue(formField.getName());
                    // An empty stored value keeps the form's default; user fields also copy the
                    // stored user object when the incident has one.
                    if (!TextUtils.isEmpty(value)) {
                        field.setValue(value);
                    }
                    // user type field
                    if (field.getType() == Constants.CustomFieldType.User.getType()) {
                        CustomFieldValue customFieldValue = mIncident.getCustomFieldValueObject(formField.getName());
                        if (customFieldValue != null) {
                            field.setUser(customFieldValue.getUser());
                        }
                    }
                    customFieldListValue.add(field);
                    CustomFieldView customView = getCustomView(fieldType, field);
                    if (customView != null) {
                        // A blank view with a 48-pixel top margin is placed before each field view
                        // to space the fields apart.
                        View view = new View(mContext);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 48, 0, 0);
                        view.setLayoutParams(params);
                        mView.getCustomFieldLayout().addView(view);
                        mView.getCustomFieldLayout().addView(customView);
                        mCustomFieldViewMap.put(formField.getName(), customView);
                    }

                    // Empty mandatory fields are flagged only outside the first load, while
                    // isPopulated is false, so this happens on later rebuilds such as a category
                    // change. Check box fields are never flagged.
                    if (!isPopulated) {
                        if (formField.isMandatory() && TextUtils.isEmpty(field.getValue()) && !(customView instanceof CheckBoxCustomFieldView)) {
                            customView.onPending(mContext.getString(R.string.warning_task_under_field));
                            field.setPending(true);
                            mCustomFieldMandatoryList.add(field);
                        }
                    }
                }
            }
            // Replaces the incident's list only when a form was found.
            mIncident.setCustomFields(customFieldListValue);
        }
    }

    /**
     * Chooses a view class per field type. Text, text area, check box, date and date-time views
     * get a CustomFieldUpdaterImp bound to the field; the drop-down view gets the presenter itself
     * as callback; the user view gets neither. Any other type yields null.
     */
    private CustomFieldView getCustomView(Constants.CustomFieldType fieldType, CustomFieldValue field) {
        CustomFieldView view = null;

        switch (fieldType) {
            case Text:
                view = new EditTextCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field), true);
                break;

            case TextArea:
                view = new TextAreaCustomFieldView(mContext, mView.getActivity(), field, new CustomFieldUpdaterImp(field), true);
                break;

            case CheckBox:
                view = new CheckBoxCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field));
                break;

            case Date:
                view = new DateCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field), true);
                break;

            case Date_and_Time:
                view = new DateTimeCustomFieldView(mContext, field, new CustomFieldUpdaterImp(field), true);
                break;

            case User:
                view = new UserCustomFieldView(mContext, field, true);
                break;

            case Dropdown:
                view = new DropDownCustomFieldView(mContext, field, this, true);
                break;
        }
        return view;
    }

    /**
     * Shows request variables as read-only rows. A variable is skipped when its kind is unknown,
     * when a non-attachment has an empty value, when an attachment has no attachment object, or
     * when a list variable holds "-1". MultiChoice, List, CheckBox, Date and FreeText share the
     * text view. A 3-pixel separator with 48 above and 72 below is added only after at least one
     * row.
     */
    private void buildVariablesFields(RequestVariable[] requestVariables) {
        mView.getVariablesLayout().removeAllViews();
        boolean isAdded = false;
        for (RequestVariable requestVariable : requestVariables) {
            // The raw type passes through Utils.fixKind before lookup; an unmatched kind yields
            // null and the variable is skipped.
            Constants.VariableType type = Constants.VariableType.getVariableType(Utils.fixKind(requestVariable.getType()));
            if (type != null) {
                if (type != Constants.VariableType.Attachment && TextUtils.isEmpty(requestVariable.getValue())) {
                    continue;
                }
                if (type == Constants.VariableType.Attachment && requestVariable.getAttachment() == null) {
                    continue;
                }
                if (type == Constants.VariableType.List && requestVariable.getValue().equals("-1")) {
                    continue;
                }

                VariableView view = null;
                switch (type) {
                    case MultiChoice:
                    case List:
                    case CheckBox:
                    case Date:
                    case FreeText:
                        view = new TextVariableView(mContext, requestVariable, 0);
                        break;
                    case Attachment:
                        view = new AttachmentVariableView(mContext, requestVariable, 0);
                        break;
                }

                if (view != null) {
                    mView.getVariablesLayout().addView(view.getView());
                    isAdded = true;
                }
            }
        }
        if (isAdded) {
            View view = new View(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
            params.setMargins(0, 48, 0, 72);
            view.setLayoutParams(params);
            view.setBackgroundColor(mContext.getResources().getColor(R.color.separator_line));
            mView.getVariablesLayout().addView(view);
        }
    }

    /**
     * Looks the state up by value; an unknown or null value leaves the text and color unchanged.
     */
    private void updateState(String value) {
        State state = LocalStorage.getInstance().getModel().getState(value);
        if (state != null) {
            mView.getStateView().getField().setText(state.getValue());
            setStateColor(state);
        }
    }

    /**
     * With an empty or missing CC list the title is hidden and the field shows the CC hint;
     * otherwise the title shows and the hint is cleared.
     */
    private void updateCcUi() {
        if (mIncident.getCc() == null || mIncident.getCc().length == 0) {
            mView.getCCView().getTitle().setVisibility(View.GONE);
            mView.getCCView().getCcTextField().setHint(mContext.getString(R.string.incident_attr_cc));
        } else {
            mView.getCCView().getTitle().setVisibility(View.VISIBLE);
            mView.getCCView().getCcTextField().setHint(null);
        }
    }

    /**
     * A null date hides the title and empties the field, which is how a missing due_at is shown.
     */
    private void updateDueDate(Date date) {
        if (date != null) {
            mView.getDueDateView().getTitle().setVisibility(View.VISIBLE);
            mView.getDueDateView().getField().setText(DateUtils.getMediumFormattedDate(date));
        } else {
            mView.getDueDateView().getTitle().setVisibility(View.GONE);
            mView.getDueDateView().getField().setText("");
        }
    }

    /**
     * A null priority leaves the field as it was; there is no empty display for priority.
     */
    private void updatePriority(String value) {
        if (value != null) {
            mView.getPriorityView().getField().setText(value);
        }
    }

    /**
     * Shows a category and always clears the subcategory, so a subcategory of the previous
     * category is never shown with the new one. The subcategory row stays visible only if the new
     * category has children. With requestRender true the form is rebuilt for the category alone. A
     * null category hides and blanks both rows and, when the account requires a category, adds the
     * required marker to the category title.
     */
    private void updateCategory(Category category, boolean requestRender) {
        if (category != null) {
            mView.getCategoryView().getTitle().setVisibility(View.VISIBLE);
            mView.getCategoryView().getField().setText(category.getName());
            Category[] subCategories = category.getChildren();
            if (subCategories != null && subCategories.length > 0) {
                mView.getSubcategoryView().getLayout().setVisibility(View.VISIBLE);
            } else {
                mView.getSubcategoryView().getLayout().setVisibility(View.GONE);
            }
            updateSubCategory(null, false);
            if (requestRender) {
                buildCustomFields(category, null);
            }
        } else {
            mView.getCategoryView().getTitle().setVisibility(View.GONE);
            mView.getCategoryView().getField().setText("");
            mView.getSubcategoryView().getLayout().setVisibility(View.GONE);
            mView.getSubcategoryView().getField().setText("");
            if (LocalStorage.getInstance().getAppState().getUser().getAccount().isCategoryMandatory())
                mView.getCategoryView().getTitle().setText(mContext.getString(R.string.incident_attr_category) + " " + mContext.getString(R.string.required_field));
        }
    }

    /**
     * Shows or clears the subcategory. Rendering uses getCategoryOrTemp, so while a category
     * choice is held back by pending mandatory fields the form is built for that held category,
     * not the saved one.
     */
    private void updateSubCategory(Category subCategory, boolean requestRender) {
        if (subCategory != null) {
            mView.getSubcategoryView().getTitle().setVisibility(View.VISIBLE);
            mView.getSubcategoryView().getLayout().setVisibility(View.VISIBLE);
            mView.getSubcategoryView().getField().setText(subCategory.getName());
        } else {
            mView.getSubcategoryView().getField().setText("");
            mView.getSubcategoryView().getTitle().setVisibility(View.GONE);
        }
        if (requestRender) {
            buildCustomFields(getCategoryOrTemp(), subCategory);
        }
    }

    /**
     * A null department hides the title and blanks the field; rollback in onError and local
     * updates both use this to show no department.
     */
    private void updateDepartment(Department department) {
        if (department != null) {
            mView.getDepartmentView().getTitle().setVisibility(View.VISIBLE);
            mView.getDepartmentView().getField().setText(department.getName());
        } else {
            mView.getDepartmentView().getTitle().setVisibility(View.GONE);
            mView.getDepartmentView().getField().setText("");
        }
    }

    /**
     * Same rule as updateDepartment: a null site hides the title and blanks the field.
     */
    private void updateSite(Site site) {
        if (site != null) {
            mView.getSiteView().getTitle().setVisibility(View.VISIBLE);
            mView.getSiteView().getField().setText(site.getName());
        } else {
            mView.getSiteView().getTitle().setVisibility(View.GONE);
            mView.getSiteView().getField().setText("");
        }
    }

    /**
     * Draws the assignee when it is a Group. A name equal to "== Me ==" or an is_user value of
     * exactly "true" is drawn as a person with the person placeholder; any other group shows the
     * group icon with the group placeholder. Anything else, including null, hides the title,
     * resets the image and blanks the name.
     */
    private void updateAssign(Object object) {
        if (object != null && object instanceof Group) {
            Group assignee = (Group) object;
            mView.getAssigneeView().getTitle().setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(assignee.getName())) mView.getAssigneeView().getName().setText(assignee.getName());
            if (assignee.getName().equals("== Me ==") || (assignee.is_user() != null && assignee.is_user().equals("true"))) {
                setViewVisible(mView.getAssigneeView().getImage(), true);
                setViewVisible(mView.getAssigneeView().getGroupImg(), false);
                Utils.renderAvatar(assignee.getAvatar(), mView.getAssigneeView().getImage(), mView.getAssigneeView().getGroupImg(), mView.getAssigneeView().getInitials(), R.drawable.ic_person, false);
            } else {
                setViewVisible(mView.getAssigneeView().getImage(), false);
                setViewVisible(mView.getAssigneeView().getGroupImg(), true);
                Utils.renderAvatar(assignee.getAvatar(), mView.getAssigneeView().getGroupImg(), mView.getAssigneeView().getGroupImg(), mView.getAssigneeView().getInitials(), R.drawable.icon_group, true);
            }
        } else {
            mView.getAssigneeView().getTitle().setVisibility(View.GONE);
            mView.getAssigneeView().getImage().setImageResource(R.drawable.ic_person);
            mView.getAssigneeView().getName().setText("");
        }
    }

    /**
     * Draws the requester only for a Requester object; null or any other type leaves the row as it
     * was.
     */
    private void updateRequester(Object object) {
        if (object != null && object instanceof Requester) {
            Requester requester = (Requester) object;
            Utils.renderAvatar(requester.getAvatar(), mView.getRequesterView().getImage(), null, mView.getRequesterView().getInitials(), R.drawable.ic_person, false);
            mView.getRequesterView().getName().setText(requester.getName());
        }
    }

    /**
     * Date dialog callback; the tag passed to ShowDateDialog comes back here, and only DueDate is
     * handled. The old due_at is saved for rollback only when there was one and it formats
     * differently from the new date in the small format, so picking a date that formats the same
     * keeps the earlier saved entry. The field is redrawn and marked updating before the store is
     * told.
     */
    @Override
    public void setDate(Date date, Object object) {
        if (object == null) return;
        Constants.IncidentUpdateType type = Constants.IncidentUpdateType.valueOf(object.toString());
        if (type == null) return;
        if (type == Constants.IncidentUpdateType.DueDate) {
            String newDate = DateUtils.getSmallFormattedDate(date);
            if (!TextUtils.isEmpty(mIncident.getDue_at()) && !DateUtils.getSmallFormattedDate(DateUtils.createDate(mIncident.getDue_at())).equals(newDate)) {
                mLastValueMap.put(Constants.IncidentUpdateType.DueDate, mIncident.getDue_at());
            }
            updateDueDate(date);
            mView.getDueDateView().onUpdate();
            // The new date is sent both as full formatted text and as Date.toString; onError
            // restores a rolled-back date in the same Date.toString form.
            ValueObject valueObject = new ValueObject(DateUtils.getFullFormattedDate(date), date.toString());
            LocalStorage.getInstance().updateIncident(mIncidentId, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.DueDate, "due_at", valueObject);
        }
    }

    /**
     * Hides the snackbar held by the incident activity's presenter, if there is one.
     */
    private void hideMandatoryMessage() {
        SnackBar snackBar = getIncidentActivity().getPresenter().getSnackBar();
        if (snackBar != null) {
            snackBar.hide();
        }
    }

    /**
     * Shows the mandatory-field snackbar unless the user has already dismissed it for this form.
     * Any existing snackbar is hidden first, and the new one is stored on the activity's
     * presenter, where hideMandatoryMessage finds it. This presenter receives the button tap
     * through onMessageClick.
     */
    private void showMandatoryMessage() {
        if (!isPopupPendingHide) {
            String mandatoryFieldMessage = mContext.getString(R.string.warning_task_mandatory_field_pre) + " " + mContext.getString(R.string.warning_task_mandatory_field_post);
            SnackBar snackBar = getIncidentActivity().getPresenter().getSnackBar();
            if (snackBar != null) {
                snackBar.hide();
            }
            snackBar = DialogUtils.showSlaSnackbar(mandatoryFieldMessage, mContext.getString(R.string.snackbar_button_ok), this);
            getIncidentActivity().getPresenter().setSnackBar(snackBar);
        }
    }

    /**
     * Caches the activity as IncidentActivity on first use; if the view's activity is of another
     * type this stays null.
     */
    private IncidentActivity getIncidentActivity() {
        if (mIncidentActivity == null && mView.getActivity() instanceof IncidentActivity) {
            mIncidentActivity = (IncidentActivity) mView.getActivity();
        }
        return mIncidentActivity;
    }

    /**
     * Category in effect for the panel: the held-back choice if there is one, else the incident's.
     * getSubCategoryOrTemp applies the same rule to the subcategory.
     */
    private Category getCategoryOrTemp() {
        if (tempCategory != null) {
            return tempCategory;
        }
        return mIncident.getCategory();
    }

    private Category getSubCategoryOrTemp() {
        if (tempSubCategory != null) {
            return tempSubCategory;
        }
        return mIncident.getSubcategory();
    }

    /**
     * Reads the IncidentUpdateType from the view tag and opens the matching picker; the choice
     * comes back through onReturnValue, or through setDate for the due date. Before any dialog the
     * external_mode_state preference is set to notApply; a type with no case here sets it back to
     * apply.
     */
    @Override
    public void onClick(View view) {
        Object object = view.getTag();
        if (object == null) return;

        Constants.IncidentUpdateType type = Constants.IncidentUpdateType.valueOf(object.toString());
        if (type == null) return;

        PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.notApply.name());
        switch (type) {
            case Assign:
                // The assignee is saved before the search dialog opens, so onError can restore it
                // if the later update fails; Requester does the same.
                mLastValueMap.put(Constants.IncidentUpdateType.Assign, mIncident.getAssignee());
                DialogUtils.openSearchDialog((Activity) mContext, mContext.getString(R.string.dialog_title_assignee),
                        mContext.getString(R.string.action_title_assignee), Constants.REQUEST_DIALOG_ASSIGNEE, false, null, true);
                break;

            case Requester:
                mLastValueMap.put(Constants.IncidentUpdateType.Requester, mIncident.getRequester());
                DialogUtils.openSearchDialog((Activity) mContext, mContext.getString(R.string.dialog_title_requester),
                        mContext.getString(R.string.action_title_requester), Constants.REQUEST_DIALOG_REQUESTER, true, null, true);
                break;

            case State:
                // The selected index is found by matching the current state text against the state
                // names.
                String[] items = Utils.convertJsonListToArray(LocalStorage.getInstance().getModel().getStates());
                int selectedItem = Utils.getArraySelectedIndex(items, mIncident.getState());
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_states), Constants.REQUEST_DIALOG_STATE, selectedItem, items, false, this, true);
                break;

            case Category:
                // Category positions come from the same getCategories(true) list that
                // onReturnValue uses, so an index means the same entry in both places. The current
                // choice is the held-back category when there is one.
                List<JsonSerializable> categoryList = LocalStorage.getInstance().getModel().getCategories(true);
                String[] categoryListItems = Utils.convertJsonListToArray(categoryList);
                int selectedCategoryItem = categoryList.indexOf(getCategoryOrTemp());
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_category), Constants.REQUEST_DIALOG_CATEGORY, selectedCategoryItem, categoryListItems, true, this, true);
                break;

            case Subcategory:
                // Opens only when the effective category has children; with no category or no
                // children the tap does nothing.
                Category category = getCategoryOrTemp();
                if (category != null) {
                    String[] subCategories = Utils.convertJsonArrayToStringArray(category.getChildren());
                    if (subCategories != null && subCategories.length > 0) {
                        // -1 marks no entry in the dialog when there is no current subcategory.
                        int selectedSubCategoryItem = -1;
                        Category currentCategory = getSubCategoryOrTemp();
                        if (currentCategory != null) {
                            selectedSubCategoryItem = Utils.getArraySelectedIndex(subCategories, currentCategory.getName());
                        }
                        DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_subcategory), Constants.REQUEST_DIALOG_SUBCATEGORY, selectedSubCategoryItem, subCategories, true, this, true);
                    }

                }
                break;

            case Priority:
                String[] prioritiesArray = Utils.getPrioritiesArray();
                int selectedPriorityItem = Utils.getArraySelectedIndex(prioritiesArray, mIncident.getPriority());
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_priority), Constants.REQUEST_DIALOG_PRIORITY, selectedPriorityItem, prioritiesArray, false, this, true);
                break;

            case DueDate:
                // The dialog starts from the date currently shown in the field and reports back to
                // setDate with the DueDate tag.
                new ShowDateDialog(mContext, DateUtils.getFixedDate(mView.getDueDateView().getField().getText().toString()), this, Constants.IncidentUpdateType.DueDate, true).show();
                break;

            case Site:
                String[] sitesItems = Utils.convertJsonListToArray(LocalStorage.getInstance().getModel().getSites());
                // If the current site is not found in the list, indexOf gives -1 and the dialog
                // opens with no entry marked; departments work the same way.
                int selectedSiteItem = LocalStorage.getInstance().getModel().getSites().indexOf(mIncident.getSite());
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_site), Constants.REQUEST_DIALOG_SITE, selectedSiteItem, sitesItems, true, this, true);
                break;

            case Department:
                String[] departmentsItems = Utils.convertJsonListToArray(LocalStorage.getInstance().getModel().getDepartments());
                int selectedDepartmentItem = LocalStorage.getInstance().getModel().getDepartments().indexOf(mIncident.getDepartment());
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_department), Constants.REQUEST_DIALOG_DEPARTMENT, selectedDepartmentItem, departmentsItems, true, this, true);
                break;

            case CC:
                // The CC list is saved before the dialog so a failed CC update can put it back.
                mLastValueMap.put(Constants.IncidentUpdateType.CC, mIncident.getCc());
                DialogUtils.openCCDialog((Activity) mContext, mContext.getString(R.string.dialog_title_cc), mContext.getString(R.string.action_title_user), Constants.REQUEST_DIALOG_CC, mIncident.getCc(), null, mIncidentId, true);
                break;

            default:
                PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
                break;
        }
    }

    /**
     * A long press on an assignee or requester part opens a detail dialog and consumes the event;
     * other tags return false. An assignee whose is_user is "true" in any letter case opens the
     * user dialog and any other assignee opens the group dialog. With no assignee nothing opens,
     * but the press is still consumed.
     */
    @Override
    public boolean onLongClick(View view) {

        Object object = view.getTag();
        if (object == null) return false;
        Constants.IncidentUpdateType type = Constants.IncidentUpdateType.valueOf(object.toString());
        if (type == null) return false;

        PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.notApply.name());
        switch (type) {
            case Assign:
                if (mIncident.getAssignee() != null) {
                    if (mIncident.getAssignee().is_user() != null && mIncident.getAssignee().is_user().toLowerCase().equals("true")) {
                        DialogUtils.openUserDialog(mContext, mIncident.getAssignee(), true);
                    } else {
                        DialogUtils.openGroupDialog(mContext, mIncident.getAssignee(), true);
                    }
                }
                return true;

            case Requester:
                DialogUtils.openUserDialog(mContext, mIncident.getRequester(), true);
                return true;
        }
        return false;
    }

    /**
     * Receives the index chosen in a single choice dialog, or -1 when none was sent, and acts only
     * when it differs from the current value. For state, priority, site and department the
     * previous value is saved in mLastValueMap before LocalStorage is asked to update.
     */
    @Override
    public void onReturnValue(Intent returnValue) {
        final int requestType = returnValue.getIntExtra("request_type", 0);
        final int selectedItem = returnValue.getIntExtra("selected_item", -1);
        // True means the chosen value equals the current one, so no update is sent.
        boolean isUpdatedFlag = false;
        // request types match the ones passed to the single choice dialogs in onClick
        switch (requestType) {
            case Constants.REQUEST_DIALOG_CATEGORY:
                List<JsonSerializable> categories = LocalStorage.getInstance().getModel().getCategories(true);
                // Indexes are compared in the same list onClick used. On a change the row is
                // marked accepted and the form is rebuilt for the new category at once. If that
                // form has empty mandatory fields, the category is held in tempCategory and the
                // snackbar shown; otherwise the category is sent and any held one dropped.
                int originalSelectedItem = categories.indexOf(getCategoryOrTemp());
                if (originalSelectedItem != selectedItem) {
                    mView.getCategoryView().onAccept();
                    mLastValueMap.put(Constants.IncidentUpdateType.Category, mIncident.getCategory());
                    Category category = LocalStorage.getInstance().getModel().getCategory(selectedItem);
                    updateCategory(category, true);
                    if (isCustomFieldPending()) {
                        tempCategory = category;
                        showMandatoryMessage();
                    } else {
                        hideMandatoryMessage();
                        tempCategory = null;
                        LocalStorage.getInstance().updateCategory(mIncidentId, category);
                    }
                }
                break;

            case Constants.REQUEST_DIALOG_SUBCATEGORY:
                // Subcategory names come from the effective category, which may be held back. The
                // current subcategory's index is found by name; with no current subcategory it
                // stays -1, so any pick counts as a change.
                String[] subCategories = Utils.convertJsonArrayToStringArray(getCategoryOrTemp().getChildren());
                int originalSubCategorySelectedItem = -1;
                Category currentCategory = getSubCategoryOrTemp();
                if (currentCategory != null) {
                    originalSubCategorySelectedItem = Utils.getArraySelectedIndex(subCategories, currentCategory.getName());
                }

                if (originalSubCategorySelectedItem != selectedItem) {
                    mLastValueMap.put(Constants.IncidentUpdateType.Subcategory, mIncident.getSubcategory());
                    // An index of -1 passes a null name to the subcategory lookup.
                    String subCategoryName = selectedItem != -1 ? subCategories[selectedItem] : null;
                    Category subCategory = LocalStorage.getInstance().getModel().getSubCategory(getCategoryOrTemp().getName(), subCategoryName);
                    updateSubCategory(subCategory, true);
                    // As with category, a form with empty mandatory fields holds the subcategory
                    // back; otherwise the effective category and the subcategory are sent together
                    // and both held values are cleared.
                    if (isCustomFieldPending()) {
                        tempSubCategory = subCategory;
                        showMandatoryMessage();
                    } else {
                        hideMandatoryMessage();
                        LocalStorage.getInstance().updateSubCategory(mIncidentId, getCategoryOrTemp(), subCategory);
                        tempCategory = null;
                        tempSubCategory = null;
                    }
                }
                break;

            case Constants.REQUEST_DIALOG_PRIORITY:
                if (mIncident.getPriority() != null) {
                    // The index maps to the Constants.Priority enum by position, so the list from
                    // Utils.getPrioritiesArray must be in enum order. When the incident's priority
                    // equals the name of the enum constant at that index, no update is sent.
                    Constants.Priority priority = Constants.Priority.values()[selectedItem];
                    isUpdatedFlag = mIncident.getPriority().equals(priority.name());
                }
                if (!isUpdatedFlag) {
                    mLastValueMap.put(Constants.IncidentUpdateType.Priority, mIncident.getPriority());
                    LocalStorage.getInstance().updatePriority(mIncidentId, selectedItem);
                }
                break;

            case Constants.REQUEST_DIALOG_STATE:
                State state = null;
                // With no current state, any choice is sent. A negative index leaves state null,
                // and the choice is then sent as a change.
                if (mIncident.getState() != null) {
                    if (selectedItem >= 0) {
                        state = (State) LocalStorage.getInstance().getModel().getStates().get(selectedItem);
                    }
                    if (state != null) {
                        isUpdatedFlag = mIncident.getState().equals(state.getValue());
                    }
                }
                if (!isUpdatedFlag) {
                    mLastValueMap.put(Constants.IncidentUpdateType.State, mIncident.getState());
                    LocalStorage.getInstance().updateState(mContext, mIncidentId, selectedItem);
                }
                break;

            case Constants.REQUEST_DIALOG_SITE:
                Site site = null;
                // Site and department compare the current value with equals against the list entry
                // at the chosen index; with no current value, or with a negative index, the choice
                // counts as a change.
                if (mIncident.getSite() != null) {
                    if (selectedItem >= 0) {
                        site = (Site) LocalStorage.getInstance().getModel().getSites().get(selectedItem);
                    }
                    isUpdatedFlag = mIncident.getSite().equals(site);
                }
                if (!isUpdatedFlag) {
                    mLastValueMap.put(Constants.IncidentUpdateType.Site, mIncident.getSite());
                    LocalStorage.getInstance().updateSite(mIncidentId, selectedItem);
                }
                break;

            case Constants.REQUEST_DIALOG_DEPARTMENT:
                Department department = null;
                if (mIncident.getDepartment() != null) {
                    if (selectedItem >= 0) {
                        department = (Department) LocalStorage.getInstance().getModel().getDepartments().get(selectedItem);
                    }
                    isUpdatedFlag = mIncident.getDepartment().equals(department);
                }
                if (!isUpdatedFlag) {
                    mLastValueMap.put(Constants.IncidentUpdateType.Department, mIncident.getDepartment());
                    LocalStorage.getInstance().updateDepartment(mIncidentId, selectedItem);
                }
                break;
            case Constants.REQUEST_CUSTOM_FIELD_DIALOG:
                // For a drop-down custom field, the option at the chosen index becomes the field's
                // value. It is sent directly when nothing mandatory is pending; otherwise it goes
                // through updatePendingCustomField, which may release the held updates.
                String customFieldName = returnValue.getStringExtra("custom_field_name");
                CustomFieldValue field = mIncident.getCustomField(customFieldName);
                String value = field.getOptionValue(selectedItem);
                field.setValue(value);
                if (!isCustomFieldPending()) {
                    LocalStorage.getInstance().updateCustomFieldIncident(mIncidentId, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.CustomField, customFieldName, value, null);
                } else {
                    updatePendingCustomField(field, value, null);
                }
                break;
        }
    }

    /**
     * Handles results confirmed by the server. GetIncident is applied once under isPopulated,
     * which also keeps buildCustomFields from flagging mandatory fields during the load. A null
     * response shows an error dialog and closes the screen. UpdateIncident marks the matching view
     * as accepted.
     */
    @Override
    public void onUpdateServer(UpdateObject updateObject) {
        switch (updateObject.getActionType()) {
            case GetIncident:
                if (!isPopulated) {
                    isPopulated = true;
                    if (updateObject.getResponseObject() != null) {
                        mIncident = (Incident) updateObject.getResponseObject();
                        // Listeners are attached only now because their handlers read mIncident.
                        setListener();
                        populateIncident();
                    } else {
                        new MessageDialog(mContext, mContext.getString(R.string.error_title), mContext.getString(R.string.error_message_incident_failed_to_load)).show();
                        mView.getActivity().finish();
                    }
                    isPopulated = false;
                }
                break;
            case UpdateIncident:
                UpdateView view = null;
                switch (updateObject.getUpdateType()) {
                    case Assign:
                        view = mView.getAssigneeView();
                        // After a confirmed update, the incident's current assignee becomes the
                        // value a later failure rolls back to; Priority and State do the same.
                        mLastValueMap.put(Constants.IncidentUpdateType.Assign, mIncident.getAssignee());
                        break;
                    case Category:
                        view = mView.getCategoryView();
                        break;
                    case Subcategory:
                        view = mView.getSubcategoryView();
                        break;
                    case Priority:
                        view = mView.getPriorityView();
                        mLastValueMap.put(Constants.IncidentUpdateType.Priority, mIncident.getPriority());
                        break;
                    case DueDate:
                        view = mView.getDueDateView();
                        break;
                    case Requester:
                        view = mView.getRequesterView();
                        break;
                    // CustomFields is the combined category and custom field update sent by
                    // updatePendingCustomField, so every field view of the current form and the
                    // category row are marked accepted.
                    case CustomFields:
                        view = mView.getCategoryView();
                        for (CustomFieldValue customFieldValue : mIncident.getCustomFields()) {
                            UpdateView updateView = mCustomFieldViewMap.get(customFieldValue.getName());
                            if (updateView != null) {
                                updateView.onAccept();
                            }
                        }
                        break;
                    case State:
                        view = mView.getStateView();
                        mLastValueMap.put(Constants.IncidentUpdateType.State, mIncident.getState());
                        break;
                    case Department:
                        view = mView.getDepartmentView();
                        break;
                    case Site:
                        view = mView.getSiteView();
                        break;
                    case CC:
                        view = mView.getCCView();
                        break;
                    case CustomField:
                        // A single custom field update carries the field name, which selects the
                        // view from the map; a name not in the map yields null and nothing is
                        // marked.
                        view = mCustomFieldViewMap.get(updateObject.getField());
                        break;
                }
                if (view != null) {
                    view.onAccept();
                }
                if (updateObject.getUpdateType() != null) {
                    // An analytics event named after the update type is sent for each confirmed
                    // update that has a type.
                    ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("View Incident", "Incident", "Update", updateObject.getUpdateType().name());
                }
                break;
        }
    }

    /**
     * Applies a change that LocalStorage reports as made locally and calls onUpdate on the
     * affected view. Category only marks its row because onReturnValue already redrew it.
     * Subcategory redraws the row and rebuilds the form. Resolve redraws the state without marking
     * any view.
     */
    @Override
    public void onUpdateLocal(UpdateObject updateObject) {
        UpdateView view = null;
        switch (updateObject.getUpdateType()) {
            case Assign:
                updateAssign(updateObject.getLocalObject());
                view = mView.getAssigneeView();
                break;
            case Category:
                view = mView.getCategoryView();
                break;
            case Subcategory:
                if (updateObject != null && updateObject.getLocalObject() != null) {
                    updateSubCategory((Category) updateObject.getLocalObject(), true);
                } else {
                    updateSubCategory(null, true);
                }
                view = mView.getSubcategoryView();
                break;
            case Priority:
                updatePriority((String) updateObject.getLocalObject());
                view = mView.getPriorityView();
                break;
            case Requester:
                updateRequester(updateObject.getLocalObject());
                view = mView.getRequesterView();
                break;
            case Resolve:
                if (updateObject != null && updateObject.getLocalObject() != null) {
                    String state = (String) updateObject.getLocalObject();
                    updateState(state);
                }
                break;
            case State:
                if (updateObject != null && updateObject.getLocalObject() != null) {
                    String state = (String) updateObject.getLocalObject();
                    updateState(state);
                    view = mView.getStateView();
                }
                break;
            case Department:
                if (updateObject != null && updateObject.getLocalObject() != null) {
                    updateDepartment((Department) updateObject.getLocalObject());
                } else {
                    updateDepartment(null);
                }
                view = mView.getDepartmentView();
                break;
            case Site:
                if (updateObject != null && updateObject.getLocalObject() != null) {
                    updateSite((Site) updateObject.getLocalObject());
                } else {
                    updateSite(null);
                }
                view = mView.getSiteView();
                break;
            case CC:
                // Chips are rebuilt from the incident's CC list, then the title and hint are set
                // to match.
                populateCC();
                updateCcUi();
                view = mView.getCCView();
                break;
            case CustomField:
                // The field's view must implement UpdateValue; it takes its value from the stored
                // CustomFieldValue before being marked updating.
                if (updateObject.getLocalObject() != null && updateObject.getLocalObject() instanceof CustomFieldValue) {
                    CustomFieldValue fieldValue = (CustomFieldValue) updateObject.getLocalObject();
                    ((UpdateValue) mCustomFieldViewMap.get(updateObject.getField())).setValue(fieldValue.getValue());
                    view = mCustomFieldViewMap.get(updateObject.getField());
                }
                break;
            case CustomFields:
                view = mView.getCategoryView();
                break;
        }
        if (view != null) {
            view.onUpdate();
        }
    }

    /**
     * Undoes a failed update. For each type, the value saved in mLastValueMap, or the field's own
     * last value for a custom field, is drawn again and passed to rollbackLocalStorage under the
     * server field name. The view then shows the error message, which is empty if none came.
     * Category, Subcategory and CustomFields also rebuild the form for the restored values.
     */
    @Override
    public void onError(UpdateObject updateObject) {
        String errorMessage = "";
        if (updateObject != null && !TextUtils.isEmpty(updateObject.getErrorMessage())) {
            errorMessage = updateObject.getErrorMessage();
        }
        switch (updateObject.getActionType()) {
            case UpdateIncident:
                UpdateView view = null;
                Object object = null;
                Constants.IncidentUpdateType updateType = updateObject.getUpdateType();
                switch (updateType) {
                    case Assign:
                        view = mView.getAssigneeView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Assign);
                        updateAssign(object);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "assignee_id", object);
                        break;
                    case Category:
                        Category category = null;
                        view = mView.getCategoryView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Category);
                        if (object != null && object instanceof Category) {
                            category = (Category) object;
                        }
                        updateCategory(category, true);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "incident_type_id", category);
                        break;
                    case Subcategory:
                        Category subCategory = null;
                        view = mView.getSubcategoryView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Subcategory);
                        if (object != null && object instanceof Category) {
                            subCategory = (Category) object;
                        }
                        updateSubCategory(subCategory, true);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "incident_sub_type_id", subCategory);
                        break;
                    case Priority:
                        // With no saved priority the rollback falls back to Medium.
                        String priority = Constants.Priority.Medium.name();
                        view = mView.getPriorityView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Priority);
                        if (object != null && !TextUtils.isEmpty(object.toString())) {
                            priority = object.toString();
                        }
                        updatePriority(priority);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "priority", priority);
                        break;
                    case DueDate:
                        Date date = null;
                        view = mView.getDueDateView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.DueDate);
                        // The saved due_at from before the change is restored, or no date if there
                        // was none.
                        if (object != null && !TextUtils.isEmpty(object.toString())) {
                            date = DateUtils.createDate(object.toString());
                        }
                        updateDueDate(date);
                        // The store gets the restored date as Date.toString, the same form setDate
                        // sent, or null when there was no earlier date.
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "due_at", date != null ? date.toString() : null);
                        break;
                    case Requester:
                        view = mView.getRequesterView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Requester);
                        updateRequester(object);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "requester_id", object);
                        break;
                    case State:
                        String state = null;
                        view = mView.getStateView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.State);
                        if (object != null && !TextUtils.isEmpty(object.toString())) {
                            state = object.toString();
                        }
                        updateState(state);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "state_id", object);
                        break;
                    case Department:
                        Department department = null;
                        view = mView.getDepartmentView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Department);
                        if (object != null && object instanceof Department) {
                            department = (Department) object;
                        }
                        updateDepartment(department);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "department_id", department);
                        break;
                    case Site:
                        Site site = null;
                        view = mView.getSiteView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Site);
                        if (object != null && object instanceof Site) {
                            site = (Site) object;
                        }
                        updateSite(site);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "site_id", site);
                        break;
                    case CC:
                        view = mView.getCCView();
                        // The store rollback runs before populateCC rebuilds the chips from the
                        // incident's CC list.
                        object = mLastValueMap.get(Constants.IncidentUpdateType.CC);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "cc", object);
                        populateCC();
                        break;
                    case CustomField:
                        String fieldName = updateObject.getField();
                        view = mCustomFieldViewMap.get(fieldName);
                        CustomFieldValue field = mIncident.getCustomField(fieldName);
                        if (field != null) {
                            // A field with no last value is shown empty, while the store receives
                            // the null last value.
                            object = field.getLastValue();
                            String value = object != null ? object.toString() : "";
                            ((UpdateValue) mCustomFieldViewMap.get(fieldName)).setValue(value);
                            LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, fieldName, object);
                        }
                        break;
                    case CustomFields:
                        // A failed combined update is undone like a category failure, using the
                        // saved category.
                        Category category1 = null;
                        view = mView.getCategoryView();
                        object = mLastValueMap.get(Constants.IncidentUpdateType.Category);
                        if (object != null && object instanceof Category) {
                            category1 = (Category) object;
                        }
                        updateCategory(category1, true);
                        LocalStorage.getInstance().rollbackLocalStorage(mIncidentId, updateType, "incident_type_id", category1);
                        break;
                }
                if (view != null) {
                    view.onError(errorMessage);
                }
                break;
        }
    }

    /**
     * Tapping the snackbar button suppresses further mandatory messages until the form is rebuilt.
     */
    @Override
    public void onMessageClick(String message) {
        isPopupPendingHide = true;
    }

    /**
     * Handles a custom field change while mandatory fields are pending. The value is written into
     * the field and its view, and the view is marked pending if empty or accepted if not. If this
     * was the last listed mandatory field, the snackbar is hidden and every field with a non-null
     * value is sent. The category and subcategory are then sent as one CustomFields update. If
     * listed fields remain, the snackbar is shown again.
     */
    @Override
    public void updatePendingCustomField(CustomFieldValue customField, String valueString, Group user) {
        View view = mCustomFieldViewMap.get(customField.getName());
        if (view != null && view instanceof UpdateValue) {
            customField.setValue(valueString);
            ((UpdateValue) view).setValue(customField.getValue());

        }
        UpdateView updateView = null;
        if (view != null && view instanceof UpdateView) {
            updateView = (UpdateView) view;
            if (TextUtils.isEmpty(customField.getValue())) {
                updateView.onPending(mContext.getString(R.string.warning_task_under_field));
            } else {
                updateView.onAccept();
            }
        }

        // Removing the field from the list is what can empty it; only that empty state releases
        // the held updates.
        if (mCustomFieldMandatoryList.contains(customField)) {
            mCustomFieldMandatoryList.remove(customField);
            if (!isCustomFieldPending()) {
                hideMandatoryMessage();
                CustomFieldValue field;
                Category category;
                Category subCategory;
                for (CustomFieldView customFieldView : mCustomFieldViewMap.values()) {
                    field = customFieldView.getField();
                    if (field != null && field.getValue() != null)
                        LocalStorage.getInstance().updateCustomFieldIncident(mIncidentId, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.CustomField, field.getName(), field.getValue(), null);
                }
                // The category is looked up from the row text rather than from tempCategory;
                // updateCategory set that text when the held choice was made. The subcategory is
                // looked up by that category's name and the subcategory row text.
                category = LocalStorage.getInstance().getModel().getCategory(mView.getCategoryView().getField().getText().toString());
                mIncident.setCategory(category);
                subCategory = LocalStorage.getInstance().getModel().getSubCategory(category.getName(), mView.getSubcategoryView().getField().getText().toString());
                mIncident.setSubCategory(subCategory);
                JSONObject jsonObject = mIncident.getJsonCategories(mIncident);
                LocalStorage.getInstance().updateCategoryAndSubCategoryIncident(mIncidentId, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.CustomFields, jsonObject);
            } else {
                showMandatoryMessage();
            }
        } else if (customField.isMandatory() && !(updateView instanceof CheckBoxCustomFieldView)) {
            // A mandatory field that is not in the list is added to it and the message shown
            // again; check box views are never added, as in buildCustomFields.
            mCustomFieldMandatoryList.add(customField);
            showMandatoryMessage();
        }
    }

    /**
     * Takes the result of the text area editor; the new text and the field name come from the
     * intent extras. An unknown field name is ignored. Otherwise the value goes straight to the
     * store, or through updatePendingCustomField while fields are pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // text area custom field editor result
        if (requestCode == Constants.REQUEST_TEXT_AREA) {
            String value = data.getStringExtra("text_area");
            String customFieldName = data.getStringExtra("custom_field_name");
            CustomFieldValue field = mIncident.getCustomField(customFieldName);
            if (field != null) {
                field.setValue(value);
                if (!isCustomFieldPending()) {
                    LocalStorage.getInstance().updateCustomFieldIncident(mIncidentId, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.CustomField, customFieldName, value, null);
                } else {
                    updatePendingCustomField(field, value, null);
                }
            }
        }
    }

    /**
     * Pending means at least one field is still in the mandatory list of the current form.
     */
    @Override
    public boolean isCustomFieldPending() {
        return mCustomFieldMandatoryList.size() > 0;
    }

    /**
     * Callback handed to editable custom field views, bound to one CustomFieldValue. Each change
     * goes straight to the store when no mandatory field is pending; otherwise it goes through
     * updatePendingCustomField, which keeps the mandatory list and the snackbar in step.
     */
    private class CustomFieldUpdaterImp implements UpdatePersonView.CustomFieldUpdater {

        private CustomFieldValue mField;

        public CustomFieldUpdaterImp(CustomFieldValue field) {
            mField = field;
        }

        @Override
        public void update(String valueString) {
            if (!isCustomFieldPending()) {
                LocalStorage.getInstance().updateCustomFieldIncident(mIncidentId, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.CustomField, mField.getName(), valueString, null);
            } else {
                updatePendingCustomField(mField, valueString, null);
            }
        }
    }
}
