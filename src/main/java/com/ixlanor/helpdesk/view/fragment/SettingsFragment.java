/*
 * Shows the settings layout with its one notification switch. The switch starts from the stored
 * preference under the presenter's key, and every later change is passed to the presenter.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.presenter.SettingsPresenterImp;
import com.ixlanor.helpdesk.presenter.api.SettingPresenter;
import com.ixlanor.helpdesk.view.api.SettingsView;

/**
 * The settings screen: the notification switch, kept by its presenter.
 */
public class SettingsFragment extends Fragment implements SettingsView {

    private SettingPresenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        mPresenter = new SettingsPresenterImp(getActivity(), this);

        SwitchCompat notificationSwitch = (SwitchCompat) view.findViewById(R.id.notificationSwitch);
        // Only the exact stored string "true" checks the switch; a missing value or any other
        // value leaves it off.
        notificationSwitch.setChecked("true".equals(PreferencesManager.getInstance().getPrefString(SettingsPresenterImp.NOTIFICATION)));
        // The listener is attached after setChecked, so showing the stored state never sends a
        // change to the presenter.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPresenter.onCheckedChanged(isChecked);
            }
        });
        return view;
    }
}
