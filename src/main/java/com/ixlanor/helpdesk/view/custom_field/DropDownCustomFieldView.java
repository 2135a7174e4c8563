/*
 * Shows a single-choice custom field as a tappable text. A tap opens a single-choice dialog over
 * the field's options, with the option matching the stored value preselected. The base class gets
 * no updater, so the choice is reported through the SingleChoiceDialogCallback passed in, under
 * request code REQUEST_CUSTOM_FIELD_DIALOG. The lifecycle overrides only reshape the separator
 * line.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;
import com.ixlanor.helpdesk.view.api.UpdateView;

public class DropDownCustomFieldView extends CustomFieldView implements View.OnClickListener {

    private final UpdateFieldView mUpdateFieldView;
    private final SingleChoiceDialogCallback mCallback;
    /**
     * When true, a tap sets the "external_mode_state" preference to notApply, and the flag is
     * passed to the dialog.
     */
    private boolean mClearDeepLink = false;

    public DropDownCustomFieldView(Context context, CustomFieldValue customFieldValue, SingleChoiceDialogCallback callback, boolean clearDeepLink) {
        super(context, customFieldValue, null);
        mCallback = callback;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.update_field, null, false);
        mUpdateFieldView = Utils.buildTextProgressView(layout, getTitle());
        mUpdateFieldView.getField().setOnClickListener(this);
        populateValue(customFieldValue.getValue());
        addView(layout);
        mClearDeepLink = clearDeepLink;
    }

    @Override
    public UpdateView getUpdateView() {
        return mUpdateFieldView;
    }

    @Override
    public void populateValue(String value) {
        // An empty value and "-1" both mean that no option is chosen: the text is blanked and the
        // title hidden.
        if(TextUtils.isEmpty(value) || value.equals("-1")) {
            mUpdateFieldView.getField().setText("");
            mUpdateFieldView.getTitle().setVisibility(View.GONE);
        } else {
            mUpdateFieldView.getTitle().setVisibility(View.VISIBLE);
            mUpdateFieldView.getField().setText(value);
        }
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Zero height collapses the separator while the update runs, as well as making it
        // invisible.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        mUpdateFieldView.getSeparatorLine().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAccept() {
        // Restores the separator to 1dp high with 16dp side margins before the base acceptance
        // handling runs.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(1));
        params.setMargins(Utils.convertDpToPx(16), 0, Utils.convertDpToPx(16), 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        super.onAccept();
    }

    @Override
    public void onClick(View v) {
        // A null stored value becomes "", so getSelectedOptionIndex always receives a string.
        String value = "";
        if (getField().getValue() != null) {
            value = getField().getValue();
        }

        if (mClearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state",
                    Constants.ExternalModeState.notApply.name());
        }

        // The dialog receives the field name as its title and the full option array.
        DialogUtils.openSingleChoiceDialog(getContext(), getField().getName(), Constants.REQUEST_CUSTOM_FIELD_DIALOG,
                getField().getSelectedOptionIndex(value), getField().getOptionArray(), true, mCallback, mClearDeepLink);
    }
}
