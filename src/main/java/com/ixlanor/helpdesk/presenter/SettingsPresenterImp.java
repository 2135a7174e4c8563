/*
 * Stores the notification switch: each change is written through the PreferencesManager singleton
 * under the key show_notification.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;

import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.presenter.api.SettingPresenter;
import com.ixlanor.helpdesk.view.api.SettingsView;

public class SettingsPresenterImp implements SettingPresenter {

    public static final String NOTIFICATION = "show_notification";

    private SettingsView mView;

    public SettingsPresenterImp(Context context, SettingsView view) {
        mView = view;
        populateSetting();
    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        // The value is saved as the text "true" or "false", not as a boolean.
        PreferencesManager.getInstance().setPrefString(NOTIFICATION, String.valueOf(isChecked));
    }

    private void populateSetting(){
    }
}
