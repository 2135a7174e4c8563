/*
 * Plain holder of public references to the views of one incident row (title, number, state,
 * priority, dates, requester, counts and icons); it has no behaviour, so the code that builds it
 * must set each field.
 */
package com.ixlanor.helpdesk.model;

import android.widget.ImageView;
import android.widget.TextView;

import com.ixlanor.helpdesk.utils.RoundedImageView;

public class IncidentsViewHolder {
    public TextView title;
    public TextView dot1;
    public TextView number;
    public TextView dot2;
    public TextView state;
    public TextView dot3;
    public TextView priority;
    public TextView description;
    public TextView createDate;
    public TextView requesterName;
    public RoundedImageView requesterIcon;
    public TextView dueDate;
    public TextView commentsCount;
    public TextView reportName;
    public TextView initialsView;
    public ImageView serviceCatalogIcon;
    public ImageView slaIcon;
    public ImageView commentIcon;
}
