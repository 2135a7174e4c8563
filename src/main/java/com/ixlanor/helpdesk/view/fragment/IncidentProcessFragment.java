/*
 * Inflates the incident processing screen, looks up its RecyclerView, then creates an
 * IncidentProcessPresenterImp for one incident id with this fragment as its view. Because the
 * lookup happens before the presenter is built, getRecyclerView already returns the inflated list
 * when the presenter receives the fragment.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.IncidentProcessPresenterImp;
import com.ixlanor.helpdesk.view.api.IncidentProcessView;

public class IncidentProcessFragment extends Fragment implements IncidentProcessView {

    private IncidentProcessPresenterImp mPresenter;
    private RecyclerView mRecyclerView;
    private TextView mTaskTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_process_incident, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.process_recycler_view);
        // The incident id is read from the arguments under the key "id"; getArguments() returns
        // null when no arguments were set, so whoever creates this fragment must supply them.
        String id = getArguments().getString("id");
        mPresenter = new IncidentProcessPresenterImp(getActivity(), this, id);
        return rootView;
    }

    /**
     * Exposes the inflated list to the presenter through the view interface; it is null until
     * onCreateView has run.
     */
    @Override
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

}
