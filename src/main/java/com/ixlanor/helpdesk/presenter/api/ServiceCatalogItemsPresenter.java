/*
 * Row tap handler for a catalog item list, with a title bundle key.
 */
package com.ixlanor.helpdesk.presenter.api;

public interface ServiceCatalogItemsPresenter {
    String CATALOG_ITEM_TITLE_TAG = "catalog_item_title";
    
    void onItemClick(int position);
}
