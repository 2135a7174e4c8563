/*
 * Builds a screen with two lists, subcategories and catalog items, each with a title and a
 * separator, and passes this fragment and the unchanged arguments bundle to a
 * ServiceCatalogItemsCategoriesPresenterImp. The fragment is the click listener for both lists and
 * routes each tap to one of two presenter methods according to which list produced it. The getters
 * let the presenter reach the lists, titles and separators it fills or changes; all of them are
 * set before the presenter is constructed.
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
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.ServiceCatalogItemsCategoriesPresenterImp;
import com.ixlanor.helpdesk.presenter.api.ServiceCatalogItemsCategoriesPresenter;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.ServiceCatalogItemsCategoriesView;

public class ServiceCatalogItemsCategoriesFragment extends Fragment implements ServiceCatalogItemsCategoriesView, AdapterView.OnItemClickListener {

    private ListView mServiceCatalogItemList;
    private ListView mSubcategoriesItemList;
    private TextView mSubcategoriesTitle;
    private TextView mItemsTitle;
    private ServiceCatalogItemsCategoriesPresenter mPresenter;
    private View mSeparator;
    private View mSeparatorCatalog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_subcategoris_catalog_item, container, false);

        mSubcategoriesTitle = (TextView) rootView.findViewById(R.id.subcategoriesTitle);
        mItemsTitle = (TextView) rootView.findViewById(R.id.itemsTitle);


        // Both titles get the shared regular typeface from Utils before the presenter sets any
        // content.
        mSubcategoriesTitle.setTypeface(Utils.getFontRegular());
        mItemsTitle.setTypeface(Utils.getFontRegular());

        mSubcategoriesItemList = (ListView) rootView.findViewById(R.id.subcategoriesItemList);
        // One listener serves both lists, so onItemClick must tell them apart by the parent's view
        // id.
        mSubcategoriesItemList.setOnItemClickListener(this);

        mServiceCatalogItemList = (ListView) rootView.findViewById(R.id.serviceCatalogItemList);
        mServiceCatalogItemList.setOnItemClickListener(this);

        mSeparator = rootView.findViewById(R.id.separator);
        mSeparatorCatalog = rootView.findViewById(R.id.separatorCatalog);

        // The arguments are handed over as they are; the keys they must hold are decided by the
        // presenter and by whoever opened this fragment.
        mPresenter = new ServiceCatalogItemsCategoriesPresenterImp(rootView.getContext(), this, getArguments());

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        // Dispatch compares view ids, so the two ListViews need distinct ids in the layout.
        // Example: a tap on row 2 of the subcategories list calls onCategoryItemClick(2), one on
        // row 2 of the item list calls onCatalogItemItemClick(2); a click from any other
        // AdapterView does nothing.
        if (parent.getId() == mServiceCatalogItemList.getId()) {
            mPresenter.onCatalogItemItemClick(position);
        } else if (parent.getId() == mSubcategoriesItemList.getId()) {
            mPresenter.onCategoryItemClick(position);
        }
    }

    @Override
    public ListView getCatalogItemListView() {
        return mServiceCatalogItemList;
    }

    @Override
    public ListView getSubcategoriesListView() {
        return mSubcategoriesItemList;
    }

    @Override
    public TextView getSubcategoriesTitle() {
        return mSubcategoriesTitle;
    }

    @Override
    public TextView getItemsTitle() {
        return mItemsTitle;
    }

    /**
     * Both separators are exposed separately so the presenter can treat each list section on its
     * own.
     */
    @Override
    public View getSeparator() {
        return mSeparator;
    }

    @Override
    public View getSeparatorCatalog() {
        return mSeparatorCatalog;
    }

}
