/*
 * Shows a list of account name strings, each row with an image and a title. Tapping either view
 * stores that row's position as the selection, refreshes the list and passes the position to the
 * SingleChoiceCallback.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.SingleChoiceCallback;

import java.util.List;

public class SamlAccountAdapter extends ArrayAdapter<String> {

    protected static final String TAG = "SamlAccountAdapter";

    private SingleChoiceCallback mCallback;
    /**
     * Starts at -1 for no selection. The constructor overwrites it with the caller's initial
     * choice, and every tap replaces it.
     */
    private int mSelectedPosition = -1;

    public SamlAccountAdapter(Context context, int resource, List<String> data, int selected, SingleChoiceCallback callback) {
        super(context, resource, data);
        this.mSelectedPosition = selected;
        this.mCallback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.dialog_saml_account_choice, null, false);

            ViewHolder holder = new ViewHolder();
            holder.image = (RoundedImageView) convertView.findViewById(R.id.itemImage);
            holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
            // The typeface is set once at inflation because the holder and its views are reused
            // for later rows.
            holder.title.setTypeface(Utils.getFontRegular());

            convertView.setTag(holder);
        }

        String item = getItem(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // The position is stored as a tag on both clickable views on every bind. The listener
        // reads the tag at click time, so a recycled row reports the item it currently shows, not
        // the one it was created for.
        holder.image.setTag(position);
        holder.image.setOnClickListener(new SelectionListener());

        holder.title.setText(item);
        holder.title.setTag(position);
        holder.title.setOnClickListener(new SelectionListener());

        return convertView;
    }

    private class ViewHolder {
        public TextView title;
        public RoundedImageView image;
    }

    private class SelectionListener implements View.OnClickListener {

        public SelectionListener() {
        }

        @Override
        public void onClick(View v) {
            setSelected(v);
        }
    }

    /**
     * Unboxes the Integer position tag. It refreshes the list before handing the position to the
     * callback.
     */
    private void setSelected(View v) {
        mSelectedPosition = (int) v.getTag();

        notifyDataSetChanged();

        mCallback.setSelected(mSelectedPosition);

    }

}
