/*
 * Contract for list screen presenters: swipe refresh, row taps by position, and activity results.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;

public interface BaseListPresenter {

    void onSwipeRefresh();

    void onItemClick(int position);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
