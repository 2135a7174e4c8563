/*
 * Screen contract exposing the toolbar title, name, creator and description widgets, plus calls to
 * set the title, show the vote state and count, and close.
 */
package com.ixlanor.helpdesk.view.api;

import android.widget.TextView;

import com.ixlanor.helpdesk.utils.RoundedImageView;

public interface SolutionView {
    TextView getToolbarTitle();
    void setTitle(CharSequence title);
    TextView getName();
    RoundedImageView getCreatorIcon();
    TextView getCreatorTitle();
    TextView getCreatorContent();
    TextView getDescription();
    void setVoteState(boolean active, String votesCount);
    void close();
}
