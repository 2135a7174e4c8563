/*
 * Shows a paged list of either requesters or groups, chosen when the adapter is built, with a name
 * and an avatar on each row. loadMoreData builds the page URL from that choice, the all-groups
 * flag and an optional name filter, then adds the request to the shared queue.
 * ArrayResponseListener reads the array as Requester or Group items and adds them, or replaces the
 * list on a reload. activeFilter and reload both cancel requests through LocalStorage before
 * asking for page 1.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.model.ViewHolder;
import com.ixlanor.helpdesk.network.AutoArrayRequest;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.BaseListView;

import java.util.List;

import org.json.JSONArray;

public class GroupAdapter extends JsonPageBaseAdapter {

    private static final String TAG = GroupAdapter.class.getSimpleName();

    private String mUrl;
    /**
     * When true, both the URL and the deserialization use requesters instead of groups.
     */
    private boolean isRequesters;
    /**
     * For groups, false adds staff=true to the URL.
     */
    private boolean allGroups;
    /**
     * Query suffix added to every page URL, and empty when no filter is active.
     */
    private String mUrlExtension = "";
    /**
     * Row layout inflated by getExtendView. The constructor's mLayout argument goes to the base
     * adapter, and its layout argument is stored here.
     */
    private int mLayout;

    public GroupAdapter(Context mContext, int mLayout, int layout,
                        BaseListView mView, boolean isRequesters,
                        boolean allGroups) {
        super(mContext, mLayout, mView, false);
        this.isRequesters = isRequesters;
        this.allGroups = allGroups;
        this.mLayout = layout;
        this.mContext = mContext;
        mView.getListView().addFooterView(mFooterView);
    }

    /**
     * Binds a Group or Requester row. An item of any other type leaves the name and avatar null,
     * so the title is cleared and the default person icon is drawn.
     */
    @Override
    protected View getExtendView(int position, View convertView,
                                 ViewGroup parent) {
        String name = null;
        Avatar avatar = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayout,
                    null, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (RoundedImageView) convertView.findViewById(R.id.rowIcon);
            holder.groupImage = (ImageView) convertView.findViewById(R.id.groupImage);
            holder.title = (TextView) convertView.findViewById(R.id.rowTitle);
            holder.title.setTypeface(Utils.getFontRegular());

            holder.initialsView = (TextView) convertView.findViewById(R.id.initials);
            holder.initialsView.setTypeface(Utils.getFontRegular());

            convertView.setTag(holder);
        }

        JsonSerializable result = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        boolean isGroup = result instanceof Group;
        if (isGroup) {
            name = ((Group) result).getName();
            avatar = ((Group) result).getAvatar();
        } else if (result instanceof Requester) {
            name = ((Requester) result).getName();
            avatar = ((Requester) result).getAvatar();
        }

        holder.title.setText(name);
        if (avatar != null) {
            // is_user is a string, so only the exact text "true" counts. A null value counts as
            // not a user.
            if (isGroup) {
                // 1. If "== Me ==", then No Group, it's requester image.
                // 2. If "is_user = true", then No Group, it's requester image.
                if (((Group) result).getName().equals("== Me ==") ||
                        (((Group) result).is_user() != null &&
                                ((Group) result).is_user().equals("true"))) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.groupImage.setVisibility(View.GONE);

                    Utils.renderAvatar(avatar, holder.icon, holder.groupImage, holder.initialsView,
                            R.drawable.ic_person, false);

                } else {
                    // Ordinary groups show the square group image with the group icon as fallback,
                    // and this is the only call that passes true.
                    holder.icon.setVisibility(View.GONE);
                    holder.groupImage.setVisibility(View.VISIBLE);
                    Utils.renderAvatar(avatar, holder.icon, holder.groupImage, holder.initialsView,
                            R.drawable.icon_group, true);

                }
            } else Utils.renderAvatar(avatar, holder.icon, holder.groupImage, holder.initialsView,
                    R.drawable.ic_person, false);
        } else Utils.renderAvatar(null, holder.icon, holder.groupImage, holder.initialsView,
                R.drawable.ic_person, false);

        return convertView;
    }

    /**
     * Clears the end and error flags, removes the footer and cancels requests, then asks for page
     * 1 with reload set so the response replaces the list.
     */
    @Override
    public void reload() {
        mIsEnd = false;
        mIsError = false;
        mView.getListView().removeFooterView(mFooterView);
        LocalStorage.getInstance().cancelAllRequest();
        loadMoreData(1, true);
    }

    @Override
    public void activeSearch(String query) {

    }

    @Override
    public void onSearchClose() {

    }

    /**
     * Each change of filter starts again at page 1 with reload set, so the filtered results
     * replace the list. An empty query removes the name parameter. For example, "ann" gives
     * "&name=ann".
     */
    @Override
    public void activeFilter(String query) {
        if (TextUtils.isEmpty(query)) {
            mUrlExtension = "";
        } else mUrlExtension = "&name=" + Uri.encode(query);

        mUrlExtension = mUrlExtension.replace(" ", "%20");
        mIsEnd = false;
        LocalStorage.getInstance().cancelAllRequest();
        loadMoreData(1, true);
    }

    @Override
    public void activeReport(IncidentReport report) {

    }

    /**
     * For requesters filtered by "ann" on page 2, the URL ends with
     * "/requesters.json?layout=mobile_app&per_page=10&page=2&name=ann". The filter suffix always
     * comes after the page number.
     */
    @Override
    protected void loadMoreData(int nextPage, boolean reload) {
        mLoading = true;
        if (nextPage == 1) swipeProgress();
        else mView.getListView().addFooterView(mFooterView);
        mCurrentPage = nextPage;

        if (isRequesters) {
            mUrl = Constants.SERVER_URL +
                    "/requesters.json?layout=mobile_app&per_page=10&page=" +
                    mCurrentPage + mUrlExtension;
        } else {
            if (allGroups)
                mUrl = Constants.SERVER_URL +
                        "/groups/group_list.json?layout=mobile_app" +
                        "&sort_by=name&per_page=10&page=" +
                        mCurrentPage + mUrlExtension;
            else mUrl = Constants.SERVER_URL +
                    "/groups/group_list.json?layout=mobile_app" +
                    "&staff=true&sort_by=name&per_page=10&page=" +
                    mCurrentPage + mUrlExtension;

        }

        AutoArrayRequest request = new AutoArrayRequest(mUrl,
                new ArrayResponseListener(reload), new ErrorListener());
        LocalStorage.getInstance().getRequestQueue().add(request);
    }

    /**
     * Posts the spinner start to the calling thread's looper with no delay, so it runs after the
     * current call returns.
     */
    private void swipeProgress() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.getSwipeLayout().setRefreshing(true);
            }
        }, 0);
    }

    private class ArrayResponseListener implements Response.Listener<JSONArray> {
        boolean reload = false;

        public ArrayResponseListener(boolean reload) {
            this.reload = reload;
        }

        @Override
        public void onResponse(JSONArray response) {
            List<JsonSerializable> list;
            if (isRequesters)
                list = new Requester().deserializeJsonArray(response);
            else list = new Group().deserializeJsonArray(response);
            // A page with fewer items than Constants.RECORDS_PER_PAGE, including an empty one,
            // stops further paging.
            if (list.size() < Constants.RECORDS_PER_PAGE) mIsEnd = true;

            // On a reload, the old items are removed only once the new page has arrived, so the
            // list stays filled while loading.
            if (reload) removeAllItem();
            mView.getListView().removeFooterView(mFooterView);
            mView.getSwipeLayout().setRefreshing(false);

            addAllItem(list);
            mLoading = false;
            reload = false;
        }
    }

    /**
     * Stops both loading indicators, clears mLoading, sets mIsError and logs the URL of the last
     * request.
     */
    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mView.getSwipeLayout().setRefreshing(false);
            mView.getListView().removeFooterView(mFooterView);
            mLoading = false;
            mIsError = true;
            ErrorHandler.getInstance().volleyLog(TAG, error, mUrl);
        }
    }
}
