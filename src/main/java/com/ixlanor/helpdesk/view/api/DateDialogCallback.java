/*
 * Receives a picked date plus an untyped object supplied by the caller.
 */
package com.ixlanor.helpdesk.view.api;

import java.util.Date;

public interface DateDialogCallback {

    public void setDate(Date date, Object object);
}
