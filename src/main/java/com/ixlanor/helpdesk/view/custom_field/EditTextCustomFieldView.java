/*
 * Shows a custom field as a single-line editable text whose title is visible only while text is
 * present. An edit is committed to the updater when the field loses focus or on any editor action,
 * and only when the text differs from the stored value. While the user types, afterTextChanged
 * keeps the title in step with the text and, when the flag is set, sets the external-mode
 * preference by whether the text matches the stored value.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.UpdateEditView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;

public class EditTextCustomFieldView extends CustomFieldView implements TextWatcher {

    private static final String TAG = "EditTextCustomFieldView";
    private final UpdateEditView mUpdateFieldView;
    /**
     * It is assigned after populateValue, so the watcher call fired by the initial setText sees
     * false and writes no preference.
     */
    private boolean clearDeepLink = false;

    public EditTextCustomFieldView(Context context, CustomFieldValue customFieldValue, UpdatePersonView.CustomFieldUpdater customFieldUpdater, boolean clear) {
        super(context, customFieldValue, customFieldUpdater);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.edit_field, null, false);
        mUpdateFieldView = Utils.buildEditProgressView(layout, getTitle());
        // The title also serves as the hint while the field is empty.
        mUpdateFieldView.getEditField().setHint(getTitle());

        mUpdateFieldView.getEditField().setSingleLine(true);
        // The watcher is attached before populateValue, so the initial setText already runs
        // afterTextChanged.
        mUpdateFieldView.getEditField().addTextChangedListener(this);

        mUpdateFieldView.getEditField().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus commits the edit; gaining focus does nothing.
                if (!hasFocus) {
                    updateField();
                }
            }
        });

        mUpdateFieldView.getEditField().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action commits, whatever its id. Returning false lets the platform's
                // default action handling run as well.
                updateField();
                return false;
            }
        });

        populateValue(customFieldValue.getValue());
        addView(layout);
        clearDeepLink = clear;
    }

    @Override
    public void populateValue(String value) {
        setTitleVisibility(!TextUtils.isEmpty(value));
        mUpdateFieldView.getEditField().setText(value);
    }

    public void updateField() {

        // Null is read as "", so clearing a field that was never set sends nothing because ""
        // equals "". Typing "abc" over a stored "ab" sends "abc".
        String fieldValue = getField().getValue();
        fieldValue = fieldValue == null ? "" : fieldValue;

        String value = mUpdateFieldView.getEditField().getText().toString();
        // Nothing is sent without an updater or when the text is unchanged.
        if (getUpdater() != null && !fieldValue.equals(value)) {
            getUpdater().update(mUpdateFieldView.getEditField().getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Title visibility follows the text on every change, including changes made by
        // populateValue.
        setTitleVisibility(!TextUtils.isEmpty(editable));

        if (!TextUtils.isEmpty(editable)) {
            if (getViewState() == UpdateView.ViewState.error || getViewState() == UpdateView.ViewState.pending) {
                onAccept();
            }
        }

        // This preference write runs on every text change while the flag is set. Text that differs
        // from the stored value (null counts as "") is not applied yet.
        if (clearDeepLink) {
            if (!editable.toString().equals(getField().getValue() == null ? "" : getField().getValue())) {
                PreferencesManager.getInstance().setPrefString("external_mode_state",
                        Constants.ExternalModeState.notApply.name());
            } else {
                PreferencesManager.getInstance().setPrefString("external_mode_state",
                        Constants.ExternalModeState.apply.name());
            }
        }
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
        // Zero height collapses the separator while the update runs, as well as hiding it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        mUpdateFieldView.getSeparatorLine().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAccept() {
        // Restores a 1dp separator with 16dp side margins before the base acceptance handling.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(1));
        params.setMargins(Utils.convertDpToPx(16), 0, Utils.convertDpToPx(16), 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        super.onAccept();
    }

    /**
     * GONE rather than INVISIBLE, so an empty field does not keep space for the title.
     */
    private void setTitleVisibility(boolean visible) {
        if (visible) {
            mUpdateFieldView.getTitle().setVisibility(View.VISIBLE);
        } else {
            mUpdateFieldView.getTitle().setVisibility(View.GONE);
        }
    }
}
