/*
 * Shows each cursor row as one line of text. It tells the listener the position of the row whose
 * column-0 id equals the chip's current id. The listener is called from bindView, so it fires
 * every time that row is bound, not only once.
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * The other addresses of a chip's recipient, one row each, with the chip's own one checked.
 */
public class RecipientAlternatesAdapter extends CursorAdapter {

    public interface OnCheckedItemChangedListener {
        void onCheckedItemChanged(int position);
    }

    /**
     * Compared with column 0 of every bound row.
     */
    private final long mCurrentId;
    private final OnCheckedItemChangedListener mListener;

    public RecipientAlternatesAdapter(Context context, Cursor cursor, long currentId, int queryMode, OnCheckedItemChangedListener listener) {
        super(context, cursor, 0);
        mCurrentId = currentId;
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long id = cursor.getLong(0);
        ((TextView) view).setText(cursor.getColumnCount() > 1 ? cursor.getString(1) : String.valueOf(id));
        if (id == mCurrentId) {
            // getPosition is the row being bound, which is also its position in this adapter.
            mListener.onCheckedItemChanged(cursor.getPosition());
        }
    }
}
