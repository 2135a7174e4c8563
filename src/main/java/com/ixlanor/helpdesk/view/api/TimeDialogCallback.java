/*
 * Single callback that receives a chosen Time together with a saved index.
 */
package com.ixlanor.helpdesk.view.api;

import com.ixlanor.helpdesk.model.Time;

public interface TimeDialogCallback {
    void setTime(Time time, int savedIndex);
}
