/*
 * List contract for feeds; getEmptyView matches BaseListView's declaration, so one method
 * satisfies both.
 */
package com.ixlanor.helpdesk.view.api;

import android.view.View;

public interface FeedView extends BaseListView {

    public View getEmptyView();
}
