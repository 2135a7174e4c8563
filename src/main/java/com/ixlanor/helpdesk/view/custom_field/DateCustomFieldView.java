/*
 * Shows a date custom field as a tappable text row. Tapping the field opens ShowDateDialog, seeded
 * with the date parsed from the current text. The chosen date comes back through setDate, is
 * formatted with DateUtils.getMediumFormattedDate and is handed to the updater as a string. The
 * row's own text changes only through populateValue. When clearDeepLink is set, a tap also writes
 * the notApply external mode state before the dialog opens, and the flag is passed on to the
 * dialog.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.dialog.ShowDateDialog;

import java.util.Date;

public class DateCustomFieldView extends CustomFieldView implements View.OnClickListener, DateDialogCallback {

    private static final String TAG = "DateCustomFieldView";
    private boolean mClearDeepLink = false;

    private final UpdateFieldView mUpdateFieldView;

    public DateCustomFieldView(Context context, CustomFieldValue field, UpdatePersonView.CustomFieldUpdater updater, boolean clearDeepLink) {
        super(context, field, updater);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.update_field, null, false);
        mUpdateFieldView = Utils.buildTextProgressView(layout, getTitle());
        mUpdateFieldView.getField().setOnClickListener(this);
        populateValue(field.getValue());
        addView(layout);

        // The flag is read only in onClick, so assigning it after the row is built is enough.
        mClearDeepLink = clearDeepLink;
    }


    @Override
    public void populateValue(String value) {

        // An empty or null value hides the title above the field, and a non-empty one shows it.
        if (TextUtils.isEmpty(value)) {
            mUpdateFieldView.getTitle().setVisibility(View.GONE);
        } else {
            mUpdateFieldView.getTitle().setVisibility(View.VISIBLE);
        }

        mUpdateFieldView.getField().setText(value);
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the field itself open the dialog; the constructor registers this listener
        // on that view alone.
        if (view.equals(mUpdateFieldView.getField())) {
            if(mClearDeepLink)
                PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.notApply.name());

            // The field's current text is parsed with DateUtils.getFixedDate as the dialog's
            // starting date. The field's view id is passed along with this object as the callback.
            new ShowDateDialog(getContext(), DateUtils.getFixedDate(mUpdateFieldView.getField().getText().toString()), this, mUpdateFieldView.getField().getId(), mClearDeepLink).show();
        }
    }


    @Override
    public void setDate(Date date, Object object) {
        if (getUpdater() != null) {
                // The field text is not updated here; the new value is only reported, so the row
                // shows it once populateValue runs. With no updater the chosen date is dropped.
                getUpdater().update(DateUtils.getMediumFormattedDate(date));
        }
    }

    @Override
    public UpdateView getUpdateView() {
        return mUpdateFieldView;
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // After the parent and the wrapped view have handled the update, the separator is
        // collapsed to zero height and made invisible, so it takes no vertical space while
        // progress shows.
        mUpdateFieldView.getSeparatorLine().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mUpdateFieldView.getSeparatorLine().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAccept() {
        // Before super runs, this restores the separator's converted 1-unit height with 16-unit
        // side margins, undoing the collapse from onUpdate.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPx(1));
        layoutParams.setMargins(Utils.convertDpToPx(16), 0, Utils.convertDpToPx(16), 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(layoutParams);
        super.onAccept();
    }

}
