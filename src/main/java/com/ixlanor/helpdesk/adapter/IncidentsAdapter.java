/*
 * Shows help-desk incidents as list rows and pages them in from the server ten at a time.
 * loadMoreData builds a URL from the active report, the page number and any search text, then
 * queues an AutoArrayRequest. ArrayResponseListener turns the JSON array into Incident items,
 * appends them and ends paging on a short page, while ErrorListener stops paging instead. reload,
 * which activeReport, activeSearch and onSearchClose call after changing mActiveReport or mQuery,
 * resets the paging flags, cancels the request in flight and asks for page 1 with a flag that
 * makes the response replace the list. getExtendView fills each recycled row from one Incident.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.IncidentsViewHolder;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.SLA;
import com.ixlanor.helpdesk.model.State;
import com.ixlanor.helpdesk.network.AutoArrayRequest;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.BaseListView;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class IncidentsAdapter extends JsonPageBaseAdapter {

    //=========================================================================
    // Class members
    //=========================================================================

    protected final static String TAG = "IncidentsAdapter";

    //=========================================================================
    // Instance members
    //=========================================================================

    private String mUrl;
    /**
     * The latest request sent, kept so that reload can cancel a page that is still loading.
     */
    private AutoArrayRequest mRequest;

    /**
     * Report whose URL replaces the default incidents URL in buildURL and whose name heads the
     * first row; null means the plain incident list.
     */
    private IncidentReport mActiveReport;

    /**
     * Search text added as the query parameter; empty or null means no search, and it also picks
     * which empty-list message the response shows.
     */
    private String mQuery;

    /**
     * The three empty-view labels are looked up once in the constructor and rewritten on every
     * response.
     */
    private final TextView mEmptyTitle;

    private final TextView mEmptySecondaryTitle1;

    private final TextView mEmptySecondaryTitle2;

    /**
     * False until the first response arrives, so the empty view is attached to the list only after
     * a load has finished and does not show its message while page 1 is still loading.
     */
    private boolean isSetEmptyList = false;

    //=========================================================================
    // Constructor
    //=========================================================================

    public IncidentsAdapter(Context context, int textViewResourceId,
                            BaseListView view) {
        // autoLoad is false, so no page is requested here and mCurrentPage stays 0; the first page
        // comes from reload or a method that calls it.
        super(context, textViewResourceId, view, false);

        // The empty view must be a RelativeLayout holding the three title views, or this cast
        // throws.
        RelativeLayout emptyView = (RelativeLayout) mView
                .getEmptyView();
        mEmptyTitle = (TextView) emptyView.findViewById(R.id.emptyTitle);

        mEmptySecondaryTitle1 = (TextView) emptyView
                .findViewById(R.id.emptySecondaryTitle1);
        mEmptySecondaryTitle2 = (TextView) emptyView
                .findViewById(R.id.emptySecondaryTitle2);

        // The footer starts attached; reload and each response remove it, and loadMoreData adds it
        // back only for pages after the first.
        mView.getListView().addFooterView(mFooterView);
    }

    //=========================================================================
    // View
    //=========================================================================

    protected View getExtendView(int position, View convertView,
                                 ViewGroup parent) {

        IncidentsViewHolder holder;
        // A new row is inflated, its views looked up, styled and stored in a holder only when
        // there is no view to recycle; a recycled row brings its holder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.incidents_list_elements, null, false);
            holder = new IncidentsViewHolder();

            // reportName
            holder.reportName = (TextView) convertView
                    .findViewById(R.id.reportName);

            // Requester icon
            holder.requesterIcon = (RoundedImageView) convertView
                    .findViewById(R.id.requesterIcon);

            holder.initialsView = (TextView) convertView.findViewById(R.id.initials);
            holder.initialsView.setTypeface(Utils.getFontRegular());

            // Service Catalog icon
            holder.serviceCatalogIcon = (ImageView) convertView
                    .findViewById(R.id.imgServiceCatalog);

            // Top line
            RelativeLayout topLine = (RelativeLayout) convertView
                    .findViewById(R.id.topLine);

            holder.requesterName = (TextView) topLine
                    .findViewById(R.id.requesterName);
            holder.requesterName.setTypeface(Utils.getFontLight());
            holder.requesterName
                    .setTextColor(mContext.getResources().getColor(R.color.text_light));

            holder.createDate = (TextView) topLine
                    .findViewById(R.id.createDate);
            holder.createDate.setTypeface(Utils.getFontLight());
            holder.createDate.setTextColor(mContext.getResources().getColor(
                    R.color.incidents_create_date));

            // SLA icon
            holder.slaIcon = (ImageView) convertView.findViewById(R.id.imgSLA);

            // Title
            holder.title = (TextView) convertView
                    .findViewById(R.id.incidentTitle);
            holder.title.setTypeface(Utils.getFontRegular());

            // Description
            holder.description = (TextView) convertView
                    .findViewById(R.id.incidentDesc);
            holder.description.setTypeface(Utils.getFontLight());
            holder.description.setTextColor(mContext.getResources().getColor(R.color.text_light));

            // Bottom line
            LinearLayout bottomLine = (LinearLayout) convertView
                    .findViewById(R.id.bottomLine);

            holder.number = (TextView) bottomLine
                    .findViewById(R.id.incidentNumber);
            holder.number.setTypeface(Utils.getFontNarrow());
            holder.number
                    .setTextColor(mContext.getResources().getColor(R.color.text_light));

            holder.dot1 = (TextView) convertView
                    .findViewById(R.id.dotIds1);
            holder.dot1.setTypeface(Utils.getFontNarrow());
            holder.dot1.setTextColor(mContext.getResources().getColor(R.color.text_light));

            holder.dot2 = (TextView) convertView
                    .findViewById(R.id.dotIds2);
            holder.dot2.setTypeface(Utils.getFontNarrow());
            holder.dot2.setTextColor(mContext.getResources().getColor(R.color.text_light));

            holder.dot3 = (TextView) convertView
                    .findViewById(R.id.dotIds3);
            holder.dot3.setTypeface(Utils.getFontNarrow());
            holder.dot3.setTextColor(mContext.getResources().getColor(R.color.text_light));

            holder.state = (TextView) bottomLine
                    .findViewById(R.id.incidentState);
            holder.state.setTypeface(Utils.getFontLight());
            holder.state.setTextColor(mContext.getResources().getColor(
                    R.color.incidents_state));
            holder.priority = (TextView) bottomLine
                    .findViewById(R.id.incidentPriority);
            holder.priority.setTypeface(Utils.getFontNarrow());
            holder.priority
                    .setTextColor(mContext.getResources().getColor(R.color.text_light));

            holder.dueDate = (TextView) bottomLine
                    .findViewById(R.id.incidentDueDate);
            holder.dueDate.setTypeface(Utils.getFontNarrow());
            holder.dueDate.setTextColor(mContext.getResources().getColor(R.color.text_light));

            // Comment icon
            holder.commentIcon = (ImageView) bottomLine
                    .findViewById(R.id.imgComment);

            // Comment count
            holder.commentsCount = (TextView) bottomLine
                    .findViewById(R.id.commentCount);
            holder.commentsCount.setTypeface(Utils.getFontNarrow());
            holder.commentsCount.setTextColor(mContext.getResources().getColor(R.color.text_light));
            convertView.setTag(holder);
        } else {
            holder = (IncidentsViewHolder) convertView.getTag();
        }

        Incident incident = (Incident) getItem(position);

        // reportName
        if (mActiveReport != null
                && !TextUtils.isEmpty(mActiveReport.getName()) && position == 0) {

            holder.reportName.setVisibility(View.VISIBLE);
            holder.reportName.setText(mActiveReport.getName());
        } else {
            holder.reportName.setVisibility(View.GONE);
        }

        // Requester name and avatar
        if (incident.getRequester() != null) {
            holder.requesterName.setText(incident.getRequester().getName());

            Utils.renderAvatar(incident.getRequester().getAvatar(),
                    holder.requesterIcon,
                    null,
                    holder.initialsView,
                    R.drawable.ic_person,
                    false);
        } else {
            holder.requesterName.setText("");
            Utils.renderAvatar(null, holder.requesterIcon, null, holder.initialsView, R.drawable.ic_person, false);
        }

        // Create date
        if (incident.getCreated_at() != null) {
            // A date from today shows only the time, lower-cased; any other day shows the
            // month-formatted date.
            Date date = DateUtils.createDate(incident.getCreated_at());

            if (DateUtils.isToday(date)) {
                holder.createDate.setText(DateUtils
                        .getTimeFormattedDate(date).toLowerCase());
            } else {
                holder.createDate.setText(DateUtils
                        .getMonthFormattedDate(date));
            }
        }

        // Service catalog
        if (incident.isServiceRequest()) {
            holder.serviceCatalogIcon
                    .setImageResource(R.drawable.service_guides);
        } else {
            holder.serviceCatalogIcon.setImageDrawable(null);
        }

        // SLA icon
        setSLA(incident, holder);

        // Title
        if (incident.getName() != null) {
            holder.title.setText(incident.getName());
        }

        // Description as plain text
        if (TextUtils.isEmpty(incident.getDescription())) {
            holder.description.setText("");
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(Utils.getPlainHTML(incident.getDescription()));
            holder.description.setVisibility(View.VISIBLE);
        }

        // Number
        if (incident.getNumber() != null) {
            holder.number.setText("#" + incident.getNumber());
        }

        // State
        if (incident.getState() != null) {
            holder.state.setText(incident.getState());

            State state = LocalStorage.getInstance().getModel()
                    .getState(incident.getState());

            if (state != null && state.getColorSet() != null) {
                Constants.StateColorSet stateColorSet = Constants.StateColorSet
                        .getStateColorSet(state.getColorSet());

                if (stateColorSet != null) {
                    // Setting the resource first puts the rounded shape behind the text before it
                    // is tinted; the cast needs rounded_corner to inflate as a GradientDrawable,
                    // and Color.parseColor throws IllegalArgumentException on a color string it
                    // cannot read.
                    holder.state.setBackgroundResource(R.drawable.rounded_corner);
                    GradientDrawable drawable = (GradientDrawable) holder.state
                            .getBackground();
                    drawable.setColor(Color
                            .parseColor(stateColorSet.getColor()));
                }
            }
        }

        // Priority
        if (incident.getPriority() != null) {
            holder.priority.setText(incident.getPriority());

            // The priority is compared with the critical label in any letter case; the else branch
            // resets the color because a recycled row may still carry the critical color.
            if (incident.getPriority().equalsIgnoreCase(
                    mContext.getString(R.string.priorityCritical))) {
                holder.priority
                        .setTextColor(mContext.getResources().getColor(R.color.priority_critical));
            } else {
                holder.priority
                        .setTextColor(mContext.getResources().getColor(R.color.text_light));
            }
            // dot1 is shown and hidden together with the priority, dot2 with the due date and dot3
            // with the comment count.
            holder.dot1.setVisibility(View.VISIBLE);
            holder.priority.setVisibility(View.VISIBLE);
        } else {
            holder.dot1.setVisibility(View.GONE);
            holder.priority.setVisibility(View.GONE);
        }

        // due Date
        if (TextUtils.isEmpty(incident.getDue_at())) {
            holder.dueDate.setText("");
            holder.dot2.setVisibility(View.GONE);
            holder.dueDate.setVisibility(View.GONE);
        } else {
            holder.dueDate.setText(DateUtils.getMonthFormattedDate(DateUtils
                    .createDate(incident.getDue_at())));
            holder.dueDate.setVisibility(View.VISIBLE);
            holder.dueDate.setVisibility(View.VISIBLE);
            holder.dot2.setVisibility(View.VISIBLE);
        }

        // Number of comments
        if (incident.getNumberOfComments() > 0) {
            holder.commentIcon.setVisibility(View.VISIBLE);
            holder.commentsCount.setText(incident.getNumberOfComments() + "");
            holder.commentsCount.setVisibility(View.VISIBLE);
            holder.dot3.setVisibility(View.VISIBLE);
        } else {
            holder.commentIcon.setVisibility(View.GONE);
            holder.commentsCount.setVisibility(View.GONE);
            holder.dot3.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Chooses the SLA icon: none when there are no violations, the inactive icon when every entry
     * from the start is resolved, otherwise the active icon. Example: resolved flags true, false,
     * true stop the count at 1, which is less than 3, so the active icon shows; true, true gives 2
     * of 2 and the inactive icon.
     */
    private void setSLA(Incident incident, IncidentsViewHolder holder) {
        SLA[] sla = incident.getSLAViolations();
        if (sla != null && sla.length > 0) {
            int resolvedCount = 0;

            // Count leading resolved violations; stop at the first unresolved one
            for (SLA item : sla) {
                // Resolved is a string matched to "true" in any letter case; any other value
                // counts as unresolved.
                if (item.getResolved().equalsIgnoreCase("true")) {
                    resolvedCount++;
                } else {
                    break;
                }
            }

            if (sla.length == resolvedCount) {
                holder.slaIcon.setImageResource(R.drawable.ic_sla_inactive_40dp);
            } else {
                holder.slaIcon.setImageResource(R.drawable.ic_sla_active_40dp);
            }
        } else {
            holder.slaIcon.setImageDrawable(null);
        }
    }

    //=========================================================================
    // Business logic
    //=========================================================================

    public void reload() {

        // The footer is removed because page 1 shows the swipe indicator instead.
        mView.getListView().removeFooterView(mFooterView);
        // Clearing the end and error flags lets getView request further pages again after an
        // earlier short page or failure.
        mIsEnd = false;
        mIsError = false;
        // A page of the earlier query still in flight is dropped, so its items can't join the new
        // list.
        if (mRequest != null) {
            mRequest.cancel();
        }

        // reload true makes the response clear the old items before adding page 1.
        loadMoreData(1, true);
    }

    //=========================================================================
    // Listeners
    //=========================================================================

    private class ErrorListener implements Response.ErrorListener {

        /**
         * On failure the loading indicators stop and mIsError is set, which blocks getView from
         * paging until reload clears it; the URL of the failed request is logged and connectivity
         * is checked.
         */
        @Override
        public void onErrorResponse(VolleyError error) {

            // Stop the swipe refresh indicator
            mView.getSwipeLayout().setRefreshing(false);
            mView.getListView().removeFooterView(mFooterView);
            mLoading = false;
            mIsError = true;

            ErrorHandler.getInstance().volleyLog(TAG, error, mUrl);
            ErrorHandler.getInstance().checkConnectivity(mContext);
        }
    }

    /**
     * Built with the reload flag of the request it answers, so each response knows whether it
     * replaces the list or appends to it.
     */
    private class ArrayResponseListener implements
            Response.Listener<JSONArray> {
        boolean reload = false;

        public ArrayResponseListener(boolean reload) {
            this.reload = reload;
        }

        @Override
        public void onResponse(JSONArray response) {

            // A page shorter than per_page=10 from buildURL marks the end of the data; it must stay
            // equal to RECORDS_PER_PAGE. Example: 7 items end paging. If the last page holds exactly
            // 10, one more request returns 0 items and ends it then.
            List<JsonSerializable> buff = new Incident()
                    .deserializeJsonArray(response);

            if (buff.size() < Constants.RECORDS_PER_PAGE) {
                mIsEnd = true;
            }

            // On reload the old items are cleared before the new page is added; the
            // notifyDataSetChanged in addAllItem then redraws both changes at once.
            if (reload) {
                removeAllItem();
            }

            // Remove the footer view
            mView.getListView().removeFooterView(mFooterView);

            // Stop the swipe refresh indicator
            mView.getSwipeLayout().setRefreshing(false);

            addAllItem(buff);
            // With mLoading false, the next getView check may ask for the following page.
            mLoading = false;
            reload = false;

            if (!isSetEmptyList) {
                isSetEmptyList = true;
                mView.getListView().setEmptyView(
                        mView.getEmptyView());
            }

            // With a search active the empty view shows the search message and blanks the second
            // line; without one it shows the default two-line message.
            if (!TextUtils.isEmpty(mQuery)) {
                mEmptyTitle.setText(mContext
                        .getString(R.string.incidents_empty_list_search_title));
                mEmptySecondaryTitle1
                        .setText(mContext
                                .getString(R.string.incidents_empty_list_search_secondary_title));
                mEmptySecondaryTitle2.setText("");
            } else {
                mEmptyTitle.setText(mContext
                        .getString(R.string.incidents_empty_list_title));
                mEmptySecondaryTitle1
                        .setText(mContext
                                .getString(R.string.incidents_empty_list_secondary_title1));

                mEmptySecondaryTitle2
                        .setText(mContext
                                .getString(R.string.incidents_empty_list_secondary_title2));
            }
        }
    }

    //=========================================================================
    // Utility classes
    //=========================================================================

    public void activeReport(IncidentReport report) {

        // Remove the old search if exist
        mQuery = "";

        // The new report, or null for the default list, is read by buildURL and getExtendView
        // during the reload below.
        mActiveReport = report;

        reload();
    }

    public void activeFilter(String activeFilter) {
    }

    public void activeSearch(String query) {
        // A null or empty query is treated as no search by buildURL.
        mQuery = query;

        reload();
    }

    public void onSearchClose() {
        // Clearing the query returns to the unfiltered list of the active report, if any.
        mQuery = "";

        reload();
    }

    @Override
    protected void loadMoreData(int page, boolean reload) {
        // mLoading is set first so getView does not start a second request while this one is
        // pending.
        mLoading = true;
        // Page 1 shows the swipe refresh indicator; later pages show the footer row at the end of
        // the list.
        if (page == 1) {
            swipeProgress();
        } else {
            mView.getListView().addFooterView(mFooterView);
        }
        // buildURL reads mCurrentPage, so it must be set before the URL is built.
        mCurrentPage = page;

        // mUrl is kept only for the error log.
        mUrl = buildURL();

        // Storing the request lets reload cancel it; the response listener carries the reload
        // flag.
        AutoArrayRequest jsObjRequest = mRequest = new AutoArrayRequest(
                buildURL(),
                new IncidentsAdapter.ArrayResponseListener(
                        reload), new ErrorListener(),
                Constants.ActionType.GetIncidents);

        // The request runs on the shared Volley queue, which delivers either listener on the main
        // thread.
        LocalStorage.getInstance().getRequestQueue().add(jsObjRequest);

    }

    /**
     * A report URL has its "incidents?" path turned into "incidents.json?" and gets the paging and
     * sort parameters after a joining "&"; otherwise the default incidents.json path is used. Both
     * ask for 10 items, newest id first. Example: page 2 with no report gives SERVER_URL +
     * "/incidents.json?per_page=10&page=2&sort_by=id&sort_order=DESC&layout=mobile_app".
     */
    private String buildURL() {

        String url = "";

        if (mActiveReport != null
                && !TextUtils.isEmpty(mActiveReport.getUrl())) {
            String reportUrl = mActiveReport.getUrl().replace("incidents?",
                    "incidents.json?");
            reportUrl += "&";

            url = Constants.SERVER_URL + reportUrl + "per_page=10&page="
                    + mCurrentPage + "&sort_by=id&sort_order=DESC&layout=mobile_app";
        } else {
            url = Constants.SERVER_URL
                    + "/incidents.json?per_page=10&page=" + mCurrentPage
                    + "&sort_by=id&sort_order=DESC&layout=mobile_app";
        }

        if (!TextUtils.isEmpty(mQuery)) {
            // Uri.encode escapes the search text, so "printer jam" becomes "printer%20jam".
            url += "&query=" + Uri.encode(mQuery);
        }

        return url;
    }

    /**
     * Posting with no delay runs setRefreshing(true) on a later pass of the calling thread's
     * message loop, after the current call returns, not at once.
     */
    private void swipeProgress() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start the swipe layout
                mView.getSwipeLayout().setRefreshing(true);
            }
        }, 0);
    }
}
