/*
 * Receives a multiple-choice dialog's result packed into an Intent.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;

public interface MultiChoiceDialogCallback {

    public void onReturnValue(Intent intent);
}
