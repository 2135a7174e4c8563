/*
 * Contract for a request-item screen: image, cost, name, description, delivery text, variables
 * layout and separator, plus launching activities for results, closing, and setViewState taking a
 * flag.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public interface RequestItemView {

    public ImageView getImage();

    public TextView getItemCost();

    public TextView getName();

    public TextView getDescription();

    public TextView getDelivery();

    public LinearLayout getVariableLayout();

    public View getSeparator();

    public void startActivityForResult(Intent intent, int requestCode);

    public void close();

    public void setViewState(boolean viewState);
}
