/*
 * Shows solutions from the server as a paged list, newest id first, filtered by state.
 * loadMoreData requests the given page through the shared Volley queue. Page 1 shows the swipe
 * spinner, and later pages show the footer view. Each response is deserialized as Solution
 * objects; a reload replaces the rows, otherwise the response is appended. A page shorter than the
 * page size sets mIsEnd. Failures stop both indicators and set mIsError. The search, filter and
 * report hooks do nothing.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Solution;
import com.ixlanor.helpdesk.model.ViewHolder;
import com.ixlanor.helpdesk.network.AutoArrayRequest;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.BaseListView;

import java.util.List;

import org.json.JSONArray;

public class SolutionsAdapter extends JsonPageBaseAdapter {

    public static final String TAG = SolutionsAdapter.class.getSimpleName();

    private String mUrl;

    private boolean isSetEmptyList = false;

    public SolutionsAdapter(Context context, int resource, BaseListView baseListView) {
        super(context, resource, baseListView, false);

        mView = baseListView;
    }

    @Override
    protected View getExtendView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_large_element, null, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (RoundedImageView) convertView.findViewById(R.id.rowIcon);
            // The icon is the same for every row, so it is set once when the row is inflated.
            holder.icon.setImageResource(R.drawable.ic_action_accept);
            holder.title = (TextView) convertView.findViewById(R.id.rowTitle);
            holder.content = (TextView) convertView.findViewById(R.id.rowContent);
            holder.title.setTypeface(Utils.getFontRegular());
            holder.content.setTypeface(Utils.getFontRegular());

            convertView.setTag(holder);
        }

        Solution item = (Solution) getItem(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(item.getName());
        // The description is HTML and is shown as plain text. A null description clears the field
        // so a recycled row does not show another item's text.
        if (item.getDescription() != null) {
            holder.content.setText(Utils.getPlainHTML(item.getDescription()));
        } else {
            holder.content.setText("");
        }

        return convertView;
    }

    @Override
    public void reload() {
        // Removes any footer left by an in-progress later page before starting again from page 1.
        mView.getListView().removeFooterView(mFooterView);
        mIsEnd = false;
        mIsError = false;
        loadMoreData(1, true);
    }

    @Override
    protected void loadMoreData(int id, boolean isReload) {
        mLoading = true;
        // For example, reload calls with id 1 and gets the spinner, while scrolling to page 3 adds
        // the footer instead.
        if (id == 1) {
            swipeProgress();
        } else {
            mView.getListView().addFooterView(mFooterView);
        }
        mCurrentPage = id;
        // per_page=10 must match RECORDS_PER_PAGE in onResponse's end check, or paging stops early
        // or never ends.
        mUrl =  Constants.SERVER_URL + "/solutions.json?state=3&per_page=10&page=" + mCurrentPage + "&sort_by=id&sort_order=DESC";
        AutoArrayRequest req = new AutoArrayRequest(mUrl,
                new ArrayResponseListener(isReload), new ErrorListener());
        LocalStorage.getInstance().getRequestQueue().add(req);
    }

    private void swipeProgress() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.getSwipeLayout().setRefreshing(true);
            }
        }, 0);
    }

    private class ArrayResponseListener implements
            Response.Listener<JSONArray> {

        boolean reload = false;

        public ArrayResponseListener(boolean reload) {
            this.reload = reload;
        }

        @Override
        public void onResponse(JSONArray response) {
            Solution deserializerItem = new Solution();

            List<JsonSerializable> deserializedJson = deserializerItem
                    .deserializeJsonArray(response);

            // A page shorter than the page size means there is nothing more to load
            if (deserializedJson.size() < Constants.RECORDS_PER_PAGE) {
                // With 10 per page, a response of 7 rows ends paging. If exactly 10 solutions
                // exist, page 1 is full and the list stays open. Page 2 then returns 0 rows, which
                // sets the end.
                mIsEnd = true;
            }

            // Old rows are cleared only once the new page arrives, so they stay visible while the
            // reload is in flight.
            if (reload) {
                removeAllItem();
            }
            mView.getSwipeLayout().setRefreshing(false);
            mView.getListView().removeFooterView(mFooterView);

            addAllItem(deserializedJson);
            mLoading = false;
            reload = false;

            if (!isSetEmptyList) {
                isSetEmptyList = true;
            }
        }
    }

    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mView.getSwipeLayout().setRefreshing(false);
            // The footer is removed on error as well as on success, so a failed later page does
            // not leave it showing.
            mView.getListView().removeFooterView(mFooterView);
            mLoading = false;
            mIsError = true;
            ErrorHandler.getInstance().volleyLog(TAG, error, mUrl);
            ErrorHandler.getInstance().checkConnectivity(mContext);
        }
    }

    @Override
    public void activeSearch(String query) {
        // do nothing
    }

    @Override
    public void activeFilter(String conditions) {
        // do nothing
    }

    @Override
    public void activeReport(IncidentReport report) {
        // do nothing
    }

    @Override
    public void onSearchClose() {
        // do nothing
    }
}
