/*
 * Reports the index of the item picked in a single-choice list.
 */
package com.ixlanor.helpdesk.view.api;

public interface SingleChoiceCallback {

    public void setSelected(int which);
}
