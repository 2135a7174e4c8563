/*
 * Actions of a catalog item request screen: creating the request, attaching files, cancelling
 * uploads, activity results and teardown.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;
import android.view.View;

public interface CatalogItemPresenter {
    void createRequestItem();

    void cancelUpload();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void attachFile(View view);
}
