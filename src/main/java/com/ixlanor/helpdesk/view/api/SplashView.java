/*
 * Splash screen contract: show or hide progress, launch an intent for a result, start the app, and
 * close.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;

public interface SplashView {
    public void showProgress();
    public void hideProgress();
    public void startActivityForResult(Intent intent, int requestCode);
    public void startApp();
    public void close();
}
