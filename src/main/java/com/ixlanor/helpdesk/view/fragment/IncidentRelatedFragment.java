/*
 * Inflates the related-incidents screen and passes its container layout to an
 * IncidentRelatedPresenterImp built for one incident id. The presenter is created in onCreateView
 * and released again in onDestroy, so its lifetime follows the fragment.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.IncidentRelatedPresenterImp;
import com.ixlanor.helpdesk.view.api.IncidentRelatedView;

public class IncidentRelatedFragment extends Fragment implements IncidentRelatedView {

    private IncidentRelatedPresenterImp mPresenter;
    private LinearLayout mRelatedLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_related_incident, container, false);
        mRelatedLayout = (LinearLayout) rootView.findViewById(R.id.relatedLayout);
        // The same "id" argument key is used as by the processing fragment, so both screens can be
        // given one arguments bundle.
        String id = getArguments().getString("id");
        mPresenter = new IncidentRelatedPresenterImp(getActivity(), this, id);
        return rootView;
    }

    @Override
    public LinearLayout getRelatedLayout() {
        return mRelatedLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }
}
