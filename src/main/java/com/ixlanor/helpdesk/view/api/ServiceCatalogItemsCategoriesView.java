/*
 * Exposes two lists, catalog items and subcategories, with their titles and separators so a
 * presenter can fill each one.
 */
package com.ixlanor.helpdesk.view.api;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public interface ServiceCatalogItemsCategoriesView {

    public ListView getCatalogItemListView();
    public ListView getSubcategoriesListView();

    public TextView getItemsTitle();

    public TextView getSubcategoriesTitle();

    public View getSeparator();

    public View getSeparatorCatalog();
}
