/*
 * Backs a group-recipient dropdown: activeFilter takes the text after the last comma, queues a
 * server request for groups whose name matches it, and the response listener turns the returned
 * JSON into RecipientEntry objects passed to updateEntries. getView renders each entry as a row
 * and stores its icon view on the entry, and fetchPhoto later reads that view's drawable to set
 * the entry's photo bytes. The two listeners share mUrl, which holds the most recently built
 * query.
 */
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.network.AutoArrayRequest;
import com.ixlanor.helpdesk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;

/**
 * GROUP RECIPIENT ADAPTER
 */
public class GroupRecipientAdapter extends BaseRecipientAdapter {

    private static final String TAG = GroupRecipientAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * Written by activeFilter and read by ErrorListener only when an error arrives, so it reflects
     * the latest query built at that moment.
     */
    private String mUrl;

    public GroupRecipientAdapter(Context context, int queryMode, List<RecipientEntry> list) {
        super(context, queryMode, list);
        mContext = context;
    }



    /**
     * Create renderer.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipientEntry entry = getEntries().get(position);
        String displayName = entry.getDisplayName();
        String destination = entry.getDestination();
        // A missing name, or one equal to the destination, is replaced by the destination;
        // first-level entries then drop the second line so the text is not shown twice.
        if (TextUtils.isEmpty(displayName) || TextUtils.equals(displayName, destination)) {
            displayName = destination;

            if (entry.isFirstLevel()) {
                destination = null;
            }
        }

        View itemView = LayoutInflater.from(mContext).inflate(R.layout.chips_recipient_dropdown_item, null, false);
        final TextView displayNameView = (TextView)itemView.findViewById(R.id.chipsTitle);
        final TextView emailView = (TextView)itemView.findViewById(R.id.chipsEmail);
        final ImageView imageView = (ImageView)itemView.findViewById(R.id.chipsIcon);
        // Storing the icon view on the entry lets fetchPhoto read whatever avatar was drawn into
        // it.
        entry.setImageView(imageView);

        displayNameView.setText(displayName);
        if (!TextUtils.isEmpty(destination)) {
            emailView.setText(destination);
        } else {
            emailView.setText(null);
        }
        if (entry.isFirstLevel()) {
            displayNameView.setVisibility(View.VISIBLE);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                Utils.renderAvatar(entry.getGroup().getAvatar(), imageView, null, null, R.drawable.ic_person, false);
            }
        } else {
            // Secondary entries show only the destination line; INVISIBLE rather than GONE keeps
            // the icon's space, so their text lines up with the first-level row above.
            displayNameView.setVisibility(View.GONE);
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        return itemView;
    }

    /**
     * Has an effect only after getView has stored an icon view on the entry, and ignores the uri.
     */
    @Override
    public void fetchPhoto(RecipientEntry mPhotoEntry, Uri uri) {

        if (mPhotoEntry.getImageView() != null) {
            Bitmap bitmap = null;
            // The drawn avatar is used if present, otherwise the default person icon, so the entry
            // always gets some photo bytes.
            if (mPhotoEntry.getImageView().getDrawable() != null) {
                bitmap = Utils.drawableToBitmap(mPhotoEntry.getImageView().getDrawable());
            } else {
                Drawable ico = mContext.getResources().getDrawable(R.drawable.ic_person);
                bitmap = Utils.drawableToBitmap(ico);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            mPhotoEntry.setPhotoBytes(stream.toByteArray());
        }
    }

    /**
     * Empty input sends nothing; the current dropdown entries are left unchanged.
     */
    public void activeFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return;
        }

        String filterFinal;
        // Only the segment after the last comma is searched, e.g. "Sales, sup" becomes " sup",
        // then "sup" after trimming.
        if (filter.contains(",")) {
            filterFinal = filter.substring(filter.lastIndexOf(",") + 1);
        } else {
            filterFinal = filter;
        }
        filterFinal = filterFinal.trim();
        // Text ending in a comma, such as "Sales, ", trims to empty and sends no request.
        if (TextUtils.isEmpty(filterFinal)) {
            return;
        }

        // The name is URI-encoded so spaces or '&' in it cannot split the query string.
        mUrl = Constants.SERVER_URL
                + "/groups/group_list.json?layout=mobile_app&sort_by=name"
                + "&name=" + Uri.encode(filterFinal);

        AutoArrayRequest userRequest = new AutoArrayRequest(mUrl,
                new ArrayResponseListener(),
                new ErrorListener());

        // The request runs on the shared queue; its result reaches the dropdown only through
        // ArrayResponseListener.
        LocalStorage.getInstance().getRequestQueue().add(userRequest);
    }

    /**
     * Error listener
     */
    private class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ErrorHandler.getInstance().volleyLog(TAG, volleyError, mUrl);
        }
    }

    /**
     * Response listener
     */
    private class ArrayResponseListener implements Response.Listener<JSONArray> {

        @Override
        public void onResponse(JSONArray jsonArray) {
            // Deserialised groups replace the adapter's entries through updateEntries.
            List<RecipientEntry> list = Utils.generateGroupsRecipientsEntries(new Group().deserializeJsonArray(jsonArray));
            updateEntries(list);
        }
    }
}
