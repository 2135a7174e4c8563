/*
 * Shows a single list of service catalog items and delegates both its filling and its taps to a
 * ServiceCatalogItemsPresenterImp. The presenter is built with the root view's context, this
 * fragment as view and the fragment's arguments, after the list and its click listener are in
 * place.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.ServiceCatalogItemsPresenterImp;
import com.ixlanor.helpdesk.presenter.api.ServiceCatalogItemsPresenter;
import com.ixlanor.helpdesk.view.api.ServiceCatalogItemsView;

public class ServiceCatalogItemsFragment extends Fragment implements ServiceCatalogItemsView, AdapterView.OnItemClickListener {

    private ListView mServiceCatalogItemList;
    private ServiceCatalogItemsPresenter mPresenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_catalog_items, container, false);

        mServiceCatalogItemList = (ListView) rootView.findViewById(R.id.serviceCatalogItemList);
        // The listener is registered before the presenter exists; a tap cannot arrive until the
        // view is shown, by which time mPresenter is set.
        mServiceCatalogItemList.setOnItemClickListener(this);

        // The arguments bundle is passed unchanged; its expected contents are defined by the
        // presenter.
        mPresenter = new ServiceCatalogItemsPresenterImp(rootView.getContext(), this, getArguments());

        return rootView;
    }

    /**
     * Only the row position is forwarded, so the presenter maps it to an item in whatever data it
     * bound to the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        mPresenter.onItemClick(position);
    }

    @Override
    public ListView getCatalogItemListView() {
        return mServiceCatalogItemList;
    }

}
