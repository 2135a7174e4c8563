/*
 * Shows a check box custom field and turns its state into the "1"/"0" strings that the updater
 * receives. The constructor inflates checkbox_field, builds the progress wrapper through Utils,
 * loads the stored value and then attaches the change listener. Each later toggle is sent to the
 * updater.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.UpdateCheckBoxView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;

public class CheckBoxCustomFieldView extends CustomFieldView {

    private static final String TAG = "CheckBoxCustomFieldView";

    private final UpdateCheckBoxView mUpdateFieldView;

    public CheckBoxCustomFieldView(Context context, CustomFieldValue field, UpdatePersonView.CustomFieldUpdater updater) {
        super(context, field, updater);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.checkbox_field, null, false);
        mUpdateFieldView = Utils.buildCheckBoxProgressView(layout);
        mUpdateFieldView.getCheckBoxField().setText(field.getName());
        // The value is loaded before the listener is attached, so setting the initial check state
        // does not send an update back.
        populateValue(getField().getValue());

        mUpdateFieldView.getCheckBoxField().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                update(b);
            }
        });

        mUpdateFieldView.getSeparatorLine().setVisibility(View.GONE);
        addView(layout);
    }

    @Override
    public void populateValue(String value) {
        if(value == null) {
            mUpdateFieldView.getCheckBoxField().setChecked(false);
        } else {
            mUpdateFieldView.getCheckBoxField().setChecked(value.equals("1"));
        }
    }

    private void update(boolean value) {
        String strValue ="0";
        if (value) {
            strValue = "1";
        }
        // Without an updater the toggle is still shown on screen but is not reported.
        if (getUpdater() != null)
            getUpdater().update(strValue);
    }


    @Override
    public UpdateView getUpdateView() {
        return mUpdateFieldView;
    }

    @Override
    public void onAccept() {
        // This does not call super, so the recorded view state stays as it was and the wrapped
        // view's own onAccept is skipped. The separator is kept hidden, as in the constructor.
        mUpdateFieldView.getErrorTextView().setText("");
        mUpdateFieldView.getErrorTextView().setVisibility(View.GONE);
        mUpdateFieldView.getSeparatorLine().setVisibility(View.GONE);
    }
}
