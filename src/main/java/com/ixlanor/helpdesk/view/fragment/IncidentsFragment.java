/*
 * Specialises the shared list fragment for incidents. Its init hook shows the base class's add
 * button, makes a tap on it request a new incident, and stores an IncidentsPresenterImp in the
 * inherited mPresenter field. The public methods let the host forward report choice, search,
 * search close and reload to that presenter.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.view.View;

import com.melnykov.fab.FloatingActionButton;
import com.ixlanor.helpdesk.presenter.IncidentsPresenterImp;
import com.ixlanor.helpdesk.view.api.BaseListFragment;

public class IncidentsFragment extends BaseListFragment {

    private FloatingActionButton mFab;

    @Override
    public void init(View rootView) {
        mFab = getAddButton();
        // The add button is shown here, so other list fragments that do not set it visible keep it
        // in the base layout's state.
        mFab.setVisibility(View.VISIBLE);
        mFab.setFocusable(false);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().newIncident();
            }
        });

        // The presenter is assigned after the click listener, but the listener reads it only when
        // tapped, so the order is harmless.
        mPresenter = new IncidentsPresenterImp(getActivity(), this);
    }

    public void onReportSelected(String reportUrl) {
        getPresenter().onReportSelected(reportUrl);
    }

    public void onSearch(String query) {
        getPresenter().onSearch(query);
    }

    public void onSearchClose() {
        getPresenter().onSearchClose();
    }

    /**
     * Reload reuses the presenter's swipe-to-refresh path rather than a separate one.
     */
    public void reload() {
        getPresenter().onSwipeRefresh();
    }

    /**
     * Narrows the inherited field to the type init assigns, so the forwarding methods can call
     * incident-specific methods.
     */
    private IncidentsPresenterImp getPresenter() {
        return (IncidentsPresenterImp) mPresenter;
    }

    public FloatingActionButton getFab() {
        return mFab;
    }
}
