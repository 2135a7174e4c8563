/*
 * Contract a list presenter uses to drive its screen: show or hide progress, reach the list, swipe
 * layout and empty view, and launch activities for results.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

public interface BaseListView {

    public SwipeRefreshLayout getSwipeLayout();

    public void showProgress();

    public void hideProgress();

    public void startActivityForResult(Intent intent, int requestCode);

    public ListView getListView();

    public View getEmptyView();

}
