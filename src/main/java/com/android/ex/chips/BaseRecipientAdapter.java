/*
 * Backs the chips field's suggestion list with the RecipientEntry list held in mEntries. The
 * filter only forwards the typed text to activeFilter and returns empty results. The shown list
 * therefore changes only when a subclass calls updateEntries, which swaps the list and tells
 * observers. getView and convertResultToString both use the entry's display name, so a row and the
 * text of a picked suggestion match.
 */
package com.android.ex.chips;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.List;

/**
 * The suggestions under a chips field. Filtering hands the typed text to activeFilter, whose
 * answer arrives later through updateEntries.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final int mQueryType;
    /**
     * Replaced whole by updateEntries and never edited in place here. getCount and getItem read it
     * directly, so it must not be null while the list is shown.
     */
    private List<RecipientEntry> mEntries;

    public BaseRecipientAdapter(Context context, int queryMode, List<RecipientEntry> entries) {
        mContext = context;
        mQueryType = queryMode;
        mEntries = entries;
    }

    public int getQueryType() {
        return mQueryType;
    }

    public List<RecipientEntry> getEntries() {
        return mEntries;
    }

    protected void updateEntries(List<RecipientEntry> entries) {
        mEntries = entries;
        // Without this call the popup would keep the old row count and rows after the list is
        // swapped.
        notifyDataSetChanged();
    }

    /**
     * Starts the search for the typed text; the base adapter has nothing to search.
     */
    public void activeFilter(String filter) {
    }

    public void fetchPhoto(RecipientEntry entry, Uri uri) {
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it does not follow an entry across updateEntries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. The cast relies on every row being a
        // TextView, which simple_list_item_1 inflates.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(getItem(position).getDisplayName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint, as when the text is cleared, starts no search.
                if (constraint != null) {
                    activeFilter(constraint.toString());
                }
                // The returned results are always empty and publishResults does nothing; new rows
                // arrive only through updateEntries.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }

            @Override
            public CharSequence convertResultToString(Object result) {
                RecipientEntry entry = (RecipientEntry) result;
                return entry.getDisplayName();
            }
        };
    }
}
