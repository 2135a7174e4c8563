/*
 * Reports how many items are currently selected in a multiple-choice list.
 */
package com.ixlanor.helpdesk.view.api;

public interface MultiChoiceCallback {

    public void setSelectedCount(int count);

}
