/*
 * Plugs solutions into the shared list fragment by creating a SolutionsPresenterImp with the
 * view's context and the endpoint it should load.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.view.View;

import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.presenter.SolutionsPresenterImp;
import com.ixlanor.helpdesk.view.api.BaseListFragment;

public class SolutionsFragment extends BaseListFragment {
    @Override
    public void init(View rootView) {
            // The endpoint is the configured server URL plus the solutions JSON path with a fixed
            // state filter in the query string.
            mPresenter = new SolutionsPresenterImp(rootView.getContext(), this,
                    Constants.SERVER_URL + "/solutions.json?state=3");
    }
}
