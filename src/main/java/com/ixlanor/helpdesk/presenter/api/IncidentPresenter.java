/*
 * Contract for the incident screen presenter, covering lifecycle hooks, menu item taps, upload
 * cancelling and activity results. It also exposes the snackbar it holds and the pager adapter
 * declared in IncidentPresenterImp.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;
import android.view.MenuItem;

import com.ixlanor.helpdesk.presenter.IncidentPresenterImp;
import com.ixlanor.helpdesk.view.snackbar.SnackBar;

public interface IncidentPresenter {
    void onDestroy();

    void onItemClick(MenuItem item);

    void onResume();

    void cancelUpload();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void toggleMenuItems();

    SnackBar getSnackBar();

    void setSnackBar(SnackBar snackBar);

    IncidentPresenterImp.PageAdapter getPagerAdapter();
}
