/*
 * Backs a spinner whose first entry is a hint. The constructor inserts a hint item at index 0 of
 * the caller's list. getView draws that entry in gray and every other entry in black, while
 * getDropDownView swaps position 0 for a hidden zero-height view so the hint never shows as a
 * choice. getCount and getItem read the same list the constructor received, so items added through
 * addAllItem land after the hint.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.ViewHolder;

import java.util.List;

public class SpinnerBaseAdapter extends ArrayAdapter<JsonSerializable> {

    protected Context mContext;
    private List<JsonSerializable> mList;

    public SpinnerBaseAdapter(Context context, int resource, List<JsonSerializable> list, String hint) {
        super(context, resource, list);
        mContext = context;
        mList = list;
        // The caller's list is changed in place, so each real item moves one index later; the
        // caller's first item ends up at position 1.
        list.add(0, new SpinnerHint(hint));
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {

            // Inflates the row with no parent and keeps its TextView in a ViewHolder tag, so
            // recycled views skip findViewById.
            view = LayoutInflater.from(mContext).inflate(R.layout.row_spinner, null, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.spinnerTarget);
            view.setTag(viewHolder);
        }
        JsonSerializable row = getItem(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.title.setText(row.toString());
        // Position 0 always holds the hint, so it is drawn in the gray hint color.
        if(position == 0) {
            viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.gray_text_color));
        } else {
            viewHolder.title.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v;
        if (position == 0) {
            TextView tv = new TextView(getContext());
            // A hidden zero-height view hides the hint row in the dropdown while keeping positions
            // aligned with the list.
            tv.setHeight(0);
            tv.setVisibility(View.GONE);
            v = tv;
        }
        else {
            // Passing null rather than convertView stops a recycled hidden hint view from being
            // reused for a real row.
            v = super.getDropDownView(position, null, parent);
        }
        return v;
    }

    @Override
    public JsonSerializable getItem(int position) {
        return mList.get(position);
    }

    public void addAllItem(List<JsonSerializable> list) {
        // Appends after the current entries, so the hint stays at index 0.
        mList.addAll(list);
        notifyDataSetChanged();
    }

    private class SpinnerHint extends JsonSerializable {

        private String mHint;

        public SpinnerHint(String hint) {
            super(String.class);
            mHint = hint;
        }

        @Override
        public String toString() {
            return mHint;
        }
    }
}
