/*
 * Lets the splash screen pass activity results on to its presenter.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;

public interface SplashPresenter {
    void onActivityResult(int requestCode, int resultCode, Intent intent);
}
