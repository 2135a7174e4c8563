/*
 * Actions for creating a request item and receiving activity results. TAG holds the interface's
 * simple class name.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;

public interface RequestItemPresenter {

    String TAG = RequestItemPresenter.class.getSimpleName();
            void createRequesteItem();
            void onActivityResult(int requestCode, int resultCode, Intent data);
}
