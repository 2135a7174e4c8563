/*
 * Receives a single-choice dialog's result packed into an Intent.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;

public interface SingleChoiceDialogCallback {

    public void onReturnValue(Intent intent);
}
