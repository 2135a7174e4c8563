/*
 * Drives a list screen of service catalog roots. The constructor builds a ServiceCatalogAdapter
 * and attaches it to the view's list, and from then on the adapter supplies the rows. A swipe
 * refresh reloads the adapter and stops the refresh spinner on a fixed timer. Tapping a row passes
 * that row's category root to the main presenter, which switches to the categories section.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlanor.helpdesk.adapter.ServiceCatalogAdapter;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.CatalogItemWrapper;
import com.ixlanor.helpdesk.presenter.api.BaseListPresenter;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.presenter.api.ServiceCatalogItemsCategoriesPresenter;
import com.ixlanor.helpdesk.view.api.BaseListView;

public class ServiceCatalogPresenterImp implements BaseListPresenter {

    @SuppressWarnings("unused")
    private static final String TAG = ServiceCatalogPresenterImp.class
            .getSimpleName();

    private Context mContext;
    private BaseListView mView;
    private ServiceCatalogAdapter mAdapter;

    public ServiceCatalogPresenterImp(Context context, BaseListView view) {
        mContext = context;
        mView = view;

        // Set adapter
        mAdapter = new ServiceCatalogAdapter(mContext, android.R.layout.simple_list_item_1, mView);
        mView.getListView().setAdapter(mAdapter);
    }

    @Override
    public void onSwipeRefresh() {
        // The spinner stop is scheduled 3000 ms ahead on the calling thread's looper, separately
        // from the reload below. new Handler() needs that thread to have a looper.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.getSwipeLayout().setRefreshing(false);
            }
        }, 3000); // Stop animation (This will be after 3 seconds)

        mAdapter.reload();
    }

    @Override
    public void onItemClick(int position) {
        // The cast assumes every item the adapter returns is a CatalogItemWrapper.
        CatalogItemWrapper catalogItem = (CatalogItemWrapper) mAdapter.getItem(position);
        // show the categories of the selected catalog root
        Bundle bundle = new Bundle();
        bundle.putString(ServiceCatalogItemsCategoriesPresenter.CATALOG_ITEM_TITLE_TAG, catalogItem.getCategoryRoot());


        // Navigation goes through the main presenter kept in the shared app state, using section
        // index 7 (ServiceCatalogCategoriesItems). The bundle carries the category root under
        // CATALOG_ITEM_TITLE_TAG.
        LocalStorage.getInstance().getAppState().getMainPresenter().displayView(MainPresenter.MenuSection.ServiceCatalogCategoriesItems.getOrdinal(), bundle);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Not used
    }
}
