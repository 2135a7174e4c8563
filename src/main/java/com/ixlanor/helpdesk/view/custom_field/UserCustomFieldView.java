/*
 * Shows a user custom field as a name with an avatar image, group image or initials. A tap on any
 * of these opens a user search dialog under REQUEST_DIALOG_USER. A long press on an avatar view
 * opens the current user's details when one is set. The base class gets no updater, and the shown
 * user is read from the field itself, not from any string passed in.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;

public class UserCustomFieldView extends CustomFieldView implements View.OnClickListener, View.OnLongClickListener, Response.ErrorListener {

    private static final String TAG = "UserCustomFieldView";
    private final UpdatePersonView mUpdateFieldView;
    /**
     * When true, each tap or qualifying long press sets the "external_mode_state" preference to
     * notApply, and the flag is passed on to the dialog.
     */
    private boolean mClearDeepLink = false;

    public UserCustomFieldView(Context context, CustomFieldValue customFieldValue, boolean clearDeepLink) {
        super(context, customFieldValue, null);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.person_element, null, false);
        mUpdateFieldView = Utils.buildPersonProgressView(layout, getTitle());
        // The name gets only a click listener; the three avatar views also get long-click
        // listeners.
        mUpdateFieldView.getName().setOnClickListener(this);
        mUpdateFieldView.getImage().setOnClickListener(this);
        mUpdateFieldView.getGroupImg().setOnClickListener(this);
        mUpdateFieldView.getInitials().setOnClickListener(this);
        mUpdateFieldView.getImage().setOnLongClickListener(this);
        mUpdateFieldView.getGroupImg().setOnLongClickListener(this);
        mUpdateFieldView.getInitials().setOnLongClickListener(this);
        mClearDeepLink = clearDeepLink;
        // The layout is attached before populateValue, whose onAccept call resets the separator
        // params.
        addView(layout);
        populateValue(getField().getValue());

    }

    @Override
    public void onClick(View v) {

        if (mClearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state",
                    Constants.ExternalModeState.notApply.name());
        }

        // Casts the context to Activity, so this view must be built with an Activity context or a
        // tap throws ClassCastException.
        DialogUtils.openSearchDialog((Activity) getContext(), getContext().getString(R.string.dialog_title_user),
                getContext().getString(R.string.action_title_user), Constants.REQUEST_DIALOG_USER,
                false, getField().getName(), mClearDeepLink);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors are only logged; nothing on screen changes.
        ErrorHandler.getInstance().log(TAG, error);
    }

    @Override
    public UpdateView getUpdateView() {
        return mUpdateFieldView;
    }

    @Override
    public void populateValue(String value) {
        // The value argument is not read; the display comes from getField().getUser().
        Group user = getField().getUser();
        if (user != null) {
            mUpdateFieldView.getTitle().setVisibility(View.VISIBLE);
            // The "== Me ==" entry, or a user whose is_user is "true", is drawn as a person with
            // the ic_person fallback, and any other user as a group with icon_group. For "== Me
            // ==", is_user is set to "true" on the Group object that getUser() returned.
            if (user.getName().equals("== Me ==") || (user.is_user() != null && user.is_user().equals("true"))) {
                user.setIs_user("true");
                Utils.renderAvatar(user.getAvatar(), mUpdateFieldView.getImage(), mUpdateFieldView.getGroupImg(),
                        mUpdateFieldView.getInitials(), R.drawable.ic_person, false);
            } else {
                Utils.renderAvatar(user.getAvatar(), mUpdateFieldView.getImage(), mUpdateFieldView.getGroupImg(),
                        mUpdateFieldView.getInitials(), R.drawable.icon_group, true);
            }
            mUpdateFieldView.getName().setText(user.getName());
            // A set user puts the view straight into the accepted look.
            onAccept();
        } else {
            // With no user, the name is cleared and the title hidden; the separator is left as it
            // was.
            mUpdateFieldView.getName().setText("");
            mUpdateFieldView.getTitle().setVisibility(View.GONE);
        }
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
        // The height of 2 and the side margins of 48 are raw pixel counts, not converted from dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        params.setMargins(3 * 16, 0, 3 * 16, 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        super.onAccept();
    }

    @Override
    public boolean onLongClick(View v) {

        // A long press opens the user dialog only when a user is set, and does nothing otherwise.
        if (getField().getUser() != null) {
            if (mClearDeepLink) {
                PreferencesManager.getInstance().setPrefString("external_mode_state",
                        Constants.ExternalModeState.notApply.name());
            }
            DialogUtils.openUserDialog(mContext, getField().getUser(), mClearDeepLink);
        }
        // The press is consumed while a user is set, so the click does not follow it.
        return getField().getUser() != null;
    }
}
