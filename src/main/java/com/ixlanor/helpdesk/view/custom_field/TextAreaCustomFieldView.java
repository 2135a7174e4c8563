/*
 * Shows a long text custom field as read-only text whose title appears only when there is text. A
 * tap hands editing to another activity: the stored value, the field name and the flag go in as
 * intent extras, and that activity is started from the Activity given to the constructor.
 * populateValue both shows a value and, through updateField, sends it to the updater whenever it
 * differs from the stored value. A value passed to populateValue that differs from the stored one
 * is therefore committed at once.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.TextAreaActivity;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;

/**
 * Shows a long text field read-only. A tap opens TextAreaActivity for editing, started for result
 * with REQUEST_TEXT_AREA.
 */
public class TextAreaCustomFieldView extends CustomFieldView implements View.OnClickListener {

    private static final String TAG = "TextAreaCustomFieldView";
    private final UpdateFieldView mUpdateFieldView;
    /**
     * Needed to start the editor for a result and to set its transition, which only an Activity
     * can do.
     */
    private final Activity mActivity;
    private boolean mClearDeepLink = false;

    public TextAreaCustomFieldView(Context context, Activity activity, CustomFieldValue customFieldValue, UpdatePersonView.CustomFieldUpdater customFieldUpdater, boolean clearDeepLink) {
        super(context, customFieldValue, customFieldUpdater);
        mActivity = activity;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.update_field, null, false);
        mUpdateFieldView = Utils.buildTextProgressView(layout, getTitle());
        // Removes any compound drawables from the text; zero means none for each side.
        mUpdateFieldView.getField().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mUpdateFieldView.getField().setOnClickListener(this);
        // Set before populateValue here, although populateValue does not read it.
        mClearDeepLink = clearDeepLink;
        populateValue(customFieldValue.getValue());
        addView(layout);
    }

    @Override
    public void populateValue(String value) {
        setTitleVisibility(!TextUtils.isEmpty(value));
        mUpdateFieldView.getField().setText(value);
        // Every call also runs updateField, so showing a value that differs from the stored one
        // sends it to the updater.
        updateField();
    }

    public void updateField() {

        String fieldValue = getField().getValue();
        // Null is read as "". A stored null with shown "" sends nothing, and a stored "old" with
        // shown "new" sends "new". A null passed to populateValue shows as empty text, so it sends
        // nothing when the stored value is null or empty.
        fieldValue = fieldValue == null ? "" : fieldValue;

        String value = mUpdateFieldView.getField().getText().toString();
        if (getUpdater() != null && !fieldValue.equals(value)) {
            getUpdater().update(mUpdateFieldView.getField().getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        // The editor receives the stored value, not the shown text, with null sent as "".
        String description = "";
        if (getField().getValue() != null) {
            description = getField().getValue();
        }
        Intent intent = new Intent(mContext, TextAreaActivity.class);
        intent.putExtra("custom_field_name", getField().getName());
        intent.putExtra("text_area", description);

        // When the flag is set, the preference is switched to notApply before the editor launches,
        // and the flag travels to the editor as "clear_deep_link".
        if (mClearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state",
                    Constants.ExternalModeState.notApply.name());
        }

        intent.putExtra("clear_deep_link", mClearDeepLink);
        mActivity.startActivityForResult(intent, Constants.REQUEST_TEXT_AREA);
        // The editor slides up while this screen stays in place.
        mActivity.overridePendingTransition(R.anim.slide_up, R.anim.no_change);

    }

    @Override
    public UpdateView.ViewState getViewState() {
        return null;
    }

    @Override
    public void setViewState(UpdateView.ViewState state) {
    }

    @Override
    public UpdateView getUpdateView() {
        return mUpdateFieldView;
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        mUpdateFieldView.getSeparatorLine().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAccept() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(1));
        params.setMargins(Utils.convertDpToPx(16), 0, Utils.convertDpToPx(16), 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        super.onAccept();
    }

    private void setTitleVisibility(boolean visible) {
        if (visible) {
            mUpdateFieldView.getTitle().setVisibility(View.VISIBLE);
        } else {
            mUpdateFieldView.getTitle().setVisibility(View.GONE);
        }
    }
}
