/*
 * Callback receiving an attachment event as two integer positions, from and to.
 */
package com.ixlanor.helpdesk.view.api;

public interface AttachmentListener {

    public void onAttachment(int from, int to);
}
