/*
 * Gives a presenter the list view that shows service catalog items.
 */
package com.ixlanor.helpdesk.view.api;

import android.widget.ListView;

public interface ServiceCatalogItemsView {

    public ListView getCatalogItemListView();

}
