/*
 * List contract that can also open a catalog item described by a Bundle.
 */
package com.ixlanor.helpdesk.view.api;

import android.os.Bundle;

public interface PopularServiceCatalogView extends BaseListView {

    public void displayServiceCatalogItem(Bundle bundle);
}
