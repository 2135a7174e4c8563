/*
 * Shows the root categories of the service catalog, each with its item count. loadMoreData serves
 * the root catalog cached in the LocalStorage model when it is non-empty. Otherwise, or on reload,
 * it fetches catalog_items.json through the shared Volley queue. The response is deserialized as
 * CatalogItem objects and stored with createCatalogItems. The root catalog is then read back from
 * the model and populateList replaces the list with it. One request carries the whole catalog,
 * with no page in the URL, so any non-empty result marks the list as ended. The search, filter and
 * report hooks do nothing.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.os.Handler;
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
import com.ixlanor.helpdesk.model.CatalogItem;
import com.ixlanor.helpdesk.model.CatalogItemWrapper;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.ViewHolder;
import com.ixlanor.helpdesk.network.AutoArrayRequest;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.BaseListView;

import java.util.List;

import org.json.JSONArray;

public class ServiceCatalogAdapter extends JsonPageBaseAdapter {

    public static final String TAG = ServiceCatalogAdapter.class.getSimpleName();

    private String mUrl;

    public ServiceCatalogAdapter(Context context, int resource, BaseListView baseListView) {
        super(context, resource, baseListView, true);
    }

    @Override
    protected View getExtendView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.service_catalog_root_element, null, false);

            ViewHolder holder = new ViewHolder();
            holder.groupImage = (ImageView) convertView.findViewById(R.id.catalogIcon);
            holder.title = (TextView) convertView.findViewById(R.id.catalogTitle);
            holder.title.setTypeface(Utils.getFontRegular());
            holder.content = (TextView) convertView.findViewById(R.id.catalogCount);
            holder.content.setTypeface(Utils.getFontRegular());

            convertView.setTag(holder);
        }

        // Rows are root wrappers built by the model: the title is the root category and the count
        // is its item count.
        CatalogItemWrapper item = (CatalogItemWrapper) getItem(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(item.getCategoryRoot());
        holder.content.setText(Integer.toString(item.getItemCount()));

        return convertView;
    }

    @Override
    public void reload() {
        // Clears the end and error flags and passes isReload true, which skips the cache and
        // always hits the network.
        mIsEnd = false;
        mIsError = false;
        loadMoreData(1, true);
    }

    @Override
    protected void loadMoreData(int id, boolean isReload) {
        mLoading = true;
        // The page number is recorded, but the request URL does not include it.
        mCurrentPage = id;

        // Use the cached catalog unless it is empty or a reload is requested
        List<JsonSerializable> objects = LocalStorage.getInstance().getModel().getRootServiceCatalog();
        // The cache is bypassed when it is null or empty, as well as on reload. A first visit
        // therefore fetches, and later visits reuse the model's data.
        if (objects == null || objects.size() <= 0 || isReload) {
            swipeProgress();
            mUrl =  Constants.SERVER_URL + "/catalog_items.json";
            AutoArrayRequest req = new AutoArrayRequest(mUrl,
                    new ArrayResponseListener(isReload), new ErrorListener());
            LocalStorage.getInstance().getRequestQueue().add(req);
        } else {
            populateList(objects);
        }
    }

    private void swipeProgress() {
        // A zero-delay post defers setRefreshing(true) to a later turn of the current thread's
        // message queue instead of calling it inline.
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
            // The response always replaces the list, because populateList clears it before adding,
            // so a reload and a first load behave the same.
            CatalogItem deserializerItem = new CatalogItem();

            List<JsonSerializable> deserializedJson = deserializerItem
                    .deserializeJsonArray(response);
            // The raw items go into the model first, and the list is filled from the model's root
            // view of them rather than from the deserialized items directly.
            LocalStorage.getInstance().getModel().createCatalogItems(deserializedJson);

            List<JsonSerializable> objects = LocalStorage.getInstance().getModel().getRootServiceCatalog();

            populateList(objects);
        }
    }

    private void populateList(List<JsonSerializable> objects) {
        // A null or empty result keeps the current rows and leaves mIsEnd unchanged, but the
        // spinner and the loading flag are still cleared.
        if (objects != null && objects.size() > 0) {
            mIsEnd = true;
            removeAllItem();
            addAllItem(objects);
        }
        mView.getSwipeLayout().setRefreshing(false);
        mLoading = false;
    }

    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On failure it stops the spinner, clears the loading flag and sets the error flag. It
            // then logs the error with the requested URL and runs the connectivity check.
            mView.getSwipeLayout().setRefreshing(false);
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
