/*
 * Receives a settings switch's new checked state, which SettingsPresenterImp stores as a
 * preference.
 */
package com.ixlanor.helpdesk.presenter.api;

public interface SettingPresenter {
    void onCheckedChanged(boolean isChecked);
}
