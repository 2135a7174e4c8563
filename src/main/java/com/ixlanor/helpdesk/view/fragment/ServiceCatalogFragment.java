/*
 * Plugs the service catalog into the shared list fragment by installing a
 * ServiceCatalogPresenterImp, built from the root view's context, as the presenter in the init
 * hook.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.view.View;

import com.ixlanor.helpdesk.presenter.ServiceCatalogPresenterImp;
import com.ixlanor.helpdesk.view.api.BaseListFragment;

public class ServiceCatalogFragment extends BaseListFragment {

    @Override
    public void init(View rootView) {
        mPresenter = new ServiceCatalogPresenterImp(rootView.getContext(), this);
    }

}
