/*
 * Row tap handlers for categories and catalog items, plus bundle keys for passing titles.
 * ServiceCatalogPresenterImp uses CATALOG_ITEM_TITLE_TAG.
 */
package com.ixlanor.helpdesk.presenter.api;

public interface ServiceCatalogItemsCategoriesPresenter {
    void onCategoryItemClick(int position);
    void onCatalogItemItemClick(int position);

    // TAGS
    String ROOT_CATALOG_ITEM_TITLE_TAG = "root_catalog_item_title";
    String CATALOG_ITEM_TITLE_TAG = "catalog_item_title";

}
