/*
 * Holder of the text and image views of a list row, so one row's widgets can be looked up once and
 * reused.
 */
package com.ixlanor.helpdesk.model;

import android.widget.ImageView;
import android.widget.TextView;

import com.ixlanor.helpdesk.utils.RoundedImageView;

public class ViewHolder {

    public TextView timestamp;
    public TextView content;
    public TextView title;
    public ImageView groupImage;
    public TextView initialsView;
    public RoundedImageView icon;

}
