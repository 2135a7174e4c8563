/*
 * Shows a list of strings with a radio button per row, with the chosen position held in the
 * adapter. Tapping either the radio or the title stores that row's position, refreshes the list
 * and reports the position to the SingleChoiceCallback. The refresh makes every visible row
 * re-evaluate its checked state, so exactly one radio stays checked.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.SingleChoiceCallback;

import java.util.List;

public class SingleChoiceAdapter extends ArrayAdapter<String> {

    protected static final String TAG = "SingleChoiceAdapter";

    private SingleChoiceCallback mCallback;
    /**
     * -1 means nothing is selected and no radio is checked. The constructor replaces it with the
     * caller's initial choice.
     */
    private int mSelectedPosition = -1;

    public SingleChoiceAdapter(Context context, int resource, List<String> data, int selected, SingleChoiceCallback callback) {
        super(context, resource, data);
        this.mSelectedPosition = selected;
        this.mCallback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.dialog_single_choice, null, false);

            ViewHolder holder = new ViewHolder();
            holder.radio = (RadioButton) convertView.findViewById(R.id.radioButton);
            holder.item = (TextView) convertView.findViewById(R.id.itemTitle);
            holder.item.setTypeface(Utils.getFontRegular());

            convertView.setTag(holder);
        }

        String item = getItem(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.item.setText(item);
        // Positions live in view tags because rows are recycled. A listener reads the tag at click
        // time, so it reports the row's current item.
        holder.item.setTag(position);
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelectedPosition = (int) v.getTag();
                notifyDataSetChanged();

                mCallback.setSelected(mSelectedPosition);
            }
        });

        // The checked state is set on every bind, for both true and false. Otherwise a recycled
        // row could keep a stale check after notifyDataSetChanged.
        holder.radio.setChecked(position == mSelectedPosition);
        holder.radio.setTag(position);
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelectedPosition = (int) v.getTag();
                notifyDataSetChanged();

                mCallback.setSelected(mSelectedPosition);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public RadioButton radio;
        public TextView item;
    }

}
