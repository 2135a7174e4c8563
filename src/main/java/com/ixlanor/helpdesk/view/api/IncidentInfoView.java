/*
 * Contract for an incident's information screen: it exposes the title, description, state,
 * creation date and SLA image, the requester and commenter avatars or initials, and the layouts
 * and titles for comments and attachments, so a presenter can fill them. It also lets the
 * presenter start activities for results through the parent, set a pending transition, reach the
 * scroll view, the fragment and the new-comment text view.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlanor.helpdesk.utils.RoundedImageView;

public interface IncidentInfoView {

    public LinearLayout getCommentsLayout();

    public LinearLayout getAttachmentLayout();

    public TextView getCommentsTitle();

    public TextView getAttachmentsTitle();

    public View getSeparator1();

    public View getSeparator2();

    public TextView getName();

    public TextView getDescription();

    public TextView getStateField();

    public TextView getCreatedDate();

    public ImageView getRequesterImage();

    public RoundedImageView getCommenterImage();

    public TextView getRequesterInitials();

    public TextView getInitialsCommenter();

    public TextView getRequesterName();

    public ImageView getImgSLA();

    public void overridePendingTransition(int a, int b);

    public void startParentActivityForResult(Intent intent, int requestCode);

    public ScrollView getScrollView();

    public Fragment getFragment();

    TextView getNewComment();
}
