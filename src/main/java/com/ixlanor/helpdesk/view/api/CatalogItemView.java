/*
 * Contract between a catalog-item request screen and its presenter, exposing the widgets the
 * presenter fills: requester details, request title and description, category and subcategory,
 * image, price, delivery time and variables. It also exposes field views for due date, department,
 * site and priority, the CC view and the attachment upload area. The presenter can launch
 * activities for results, close the screen, call setViewState with a flag, and reach the host
 * activity and scroll view.
 */
package com.ixlanor.helpdesk.view.api;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public interface CatalogItemView {

    /**
     * Shared key name for a catalog item's id.
     */
    static final String CATALOG_ITEM_ID = "catalog_item_id";
    public ImageView getRequesterImage();

    public TextView getRequesterName();

    public TextView getRequesterInitials();

    public TextView getRequestTitle();

    public TextView getRequestDescription();

    public LinearLayout getCategoryLayout();

    public TextView getCategoryTitle();

    public TextView getCategoryField();

    public LinearLayout getSubcategoryLayout();

    public TextView getSubCategoryTitle();

    public TextView getSubCategoryField();

    public ImageView getRequestImage();

    public TextView getPriceTitle();

    public TextView getPriceField();

    public LinearLayout getPriceLayout();

    public TextView getDeliveryTimeTitle();

    public TextView getDeliveryTimeField();

    public LinearLayout getDeliveryTimeLayout();

    public LinearLayout getVariableLayout();

    public UpdateFieldView getDueDateView();

    public UpdateFieldView getDepartmentView();

    public UpdateFieldView getSiteView();

    public UpdateFieldView getPriorityView();

    public UpdateCCView getCCView();

    public void startActivityForResult(Intent intent, int requestCode);

    public void close();

    public View getAttachmentSpace();

    public View getAttachmentSeparator();

    public TextView getUploadFileName();

    public TextView getUploadFileSize();

    public RelativeLayout getUploadingLayout();

    public View getImageMargin();

    public ScrollView getScrollView();

    public Activity getActivity();

    public TextView getAttachmentsTitle();

    public LinearLayout getAttachmentLayout();

    public void setViewState(boolean viewState);
}
