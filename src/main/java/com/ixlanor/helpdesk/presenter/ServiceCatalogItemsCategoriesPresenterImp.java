/*
 * Shows one service-catalog category, named by the "catalog_item_title" bundle argument, as two
 * lists: its subcategories and its catalog items. Each list is hidden with its title and separator
 * when its adapter is empty, and otherwise sized to its rows with Utils.setDynamicHeight. Tapping
 * a subcategory asks the main presenter to show the ServiceCatalogItems section for it. Tapping an
 * item starts CatalogItemActivity.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixlanor.helpdesk.adapter.CatalogItemsAdapter;
import com.ixlanor.helpdesk.adapter.ServiceCatalogSubcategoriesAdapter;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.CatalogItemListObject;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.presenter.api.ServiceCatalogItemsCategoriesPresenter;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.CatalogItemActivity;
import com.ixlanor.helpdesk.view.api.ServiceCatalogItemsCategoriesView;

public class ServiceCatalogItemsCategoriesPresenterImp implements ServiceCatalogItemsCategoriesPresenter
{
	private static final String TAG = ServiceCatalogItemsCategoriesPresenterImp.class.getSimpleName();

	private Context mContext;
    private ServiceCatalogItemsCategoriesView mView;
	private String mCategoryName;
	private ServiceCatalogSubcategoriesAdapter mSubcategoriesAdapter;
	private CatalogItemsAdapter mCatalogItemsAdapter;

	public ServiceCatalogItemsCategoriesPresenterImp(Context context, ServiceCatalogItemsCategoriesView view, Bundle args)
	{
		mContext = context;
        mView = view;
		populateItem(args);
	}

	private void populateItem(Bundle args)
	{
		mCategoryName = args.getString("catalog_item_title");

		// no category
		if (LocalStorage.getInstance().getModel().getRootServiceCatalog(mCategoryName) == null)
			return;

		// Adapters are only built once the root category is known to exist in the model.
		mSubcategoriesAdapter = new ServiceCatalogSubcategoriesAdapter(mContext, mCategoryName);

		if (mSubcategoriesAdapter.isEmpty())
		{
            mView.getSubcategoriesTitle().setVisibility(View.GONE);
            mView.getSubcategoriesListView().setVisibility(View.GONE);
            mView.getSeparator().setVisibility(View.GONE);
		}
		else
		{
            mView.getSubcategoriesListView().setAdapter(mSubcategoriesAdapter);
            // Called after setAdapter so the rows exist to be measured.
            Utils.setDynamicHeight(mView.getSubcategoriesListView());
		}

		// The category is passed as the root with a null second title, while the items screen
		// passes both titles.
		mCatalogItemsAdapter = new CatalogItemsAdapter(mContext, mCategoryName, null, mView.getCatalogItemListView());

		if (mCatalogItemsAdapter.isEmpty())
		{
            mView.getItemsTitle().setVisibility(View.GONE);
            mView.getCatalogItemListView().setVisibility(View.GONE);
            mView.getSeparatorCatalog().setVisibility(View.GONE);
		}
		else
		{
            mView.getCatalogItemListView().setAdapter(mCatalogItemsAdapter);

			// The items title gets a 96-pixel top gap only when the subcategory list above it is
			// shown; otherwise it starts flush.
			if (mSubcategoriesAdapter.isEmpty())
			{
                mView.getItemsTitle().setPadding(48, 0, 0, 16);
			}
			else
			{
                mView.getItemsTitle().setPadding(48, 96, 0, 16);
			}

            Utils.setDynamicHeight(mView.getCatalogItemListView());
		}
	}

	@Override
	public void onCategoryItemClick(int position)
	{
		// The position is used directly as the adapter index.
		CatalogItemListObject object = (CatalogItemListObject) mSubcategoriesAdapter.getItem(position);

		if (object != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("root_catalog_item_title", mCategoryName);
			bundle.putString("catalog_item_title", object.getCategoryName());
			// This category goes in as the root title and the tapped subcategory as the title;
			// ServiceCatalogItemsPresenterImp reads the same keys.
			LocalStorage.getInstance().getAppState().getMainPresenter()
					.displayView(MainPresenter.MenuSection.ServiceCatalogItems.getOrdinal(), bundle);
		}
	}

	@Override
	public void onCatalogItemItemClick(int position)
	{
		CatalogItemListObject object = (CatalogItemListObject) mCatalogItemsAdapter.getItem(position);
		Intent intent = new Intent(mContext, CatalogItemActivity.class);
		// Only the root title is passed here, since the item belongs directly to this category.
		intent.putExtra("catalog_item_id", object.getCatalogItem().getId());
		intent.putExtra("root_catalog_item_title", mCategoryName);
		mContext.startActivity(intent);
	}
}
