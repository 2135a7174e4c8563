/*
 * Lists the catalog items of one subcategory. It reads the root and subcategory titles from the
 * bundle, builds a CatalogItemsAdapter for them and attaches it to the list. A tap starts
 * CatalogItemActivity with the item's id and both titles.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlanor.helpdesk.adapter.CatalogItemsAdapter;
import com.ixlanor.helpdesk.model.CatalogItemListObject;
import com.ixlanor.helpdesk.presenter.api.ServiceCatalogItemsPresenter;
import com.ixlanor.helpdesk.view.activity.CatalogItemActivity;
import com.ixlanor.helpdesk.view.api.ServiceCatalogItemsView;

public class ServiceCatalogItemsPresenterImp implements ServiceCatalogItemsPresenter
{
	private static final String TAG = ServiceCatalogItemsPresenterImp.class.getSimpleName();

	private Context mContext;
    private ServiceCatalogItemsView mView;
	private CatalogItemsAdapter mCatalogItemsAdapter;
	private String mRootCategoryName;
	private String mCategoryName;

	public ServiceCatalogItemsPresenterImp(Context context, ServiceCatalogItemsView view, Bundle bundle)
	{
		mContext = context;
        mView = view;
		populateItem(bundle);
	}

	@Override
	public void onItemClick(int position)
	{
		CatalogItemListObject catalogItem = (CatalogItemListObject) mCatalogItemsAdapter.getItem(position);
		Intent intent = new Intent(mContext, CatalogItemActivity.class);
		// Both titles are passed along with the item id, unlike the category screen, which sends
		// only the root title.
		intent.putExtra("catalog_item_id", catalogItem.getCatalogItem().getId());
		intent.putExtra("root_catalog_item_title", mRootCategoryName);
		intent.putExtra("catalog_item_title", mCategoryName);
		mContext.startActivity(intent);
	}
	
	private void populateItem(Bundle bundle)
	{
		// These keys match the ones ServiceCatalogItemsCategoriesPresenterImp puts when a
		// subcategory is tapped.
		mRootCategoryName = bundle.getString("root_catalog_item_title");
		mCategoryName = bundle.getString("catalog_item_title");

		// The adapter has to exist before onItemClick, which reads items from it by position.
		mCatalogItemsAdapter = new CatalogItemsAdapter(mContext, mRootCategoryName, mCategoryName, mView.getCatalogItemListView());
        mView.getCatalogItemListView().setAdapter(mCatalogItemsAdapter);
	}
}
