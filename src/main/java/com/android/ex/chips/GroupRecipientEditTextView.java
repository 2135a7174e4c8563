/*
 * Replaces the cursor behind a chip's alternates list with one that has no rows and only an _ID
 * column. createAlternatesAdapter builds the alternates adapter over that cursor.
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;

public class GroupRecipientEditTextView extends RecipientEditTextView {

    public GroupRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns an empty cursor with only an id column.
     */
    protected Cursor getCursorForConstruction(Context context, long contactId, int queryType) {
        // getCount returns 0, so no row is ever read; each getter just returns a default value.
        return new AbstractCursor() {

            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public String[] getColumnNames() {
                // A single _ID column is exposed because cursor-backed adapters look up that
                // column.
                return new String[]{BaseColumns._ID};
            }

            @Override
            public String getString(int i) {
                return null;
            }

            @Override
            public short getShort(int i) {
                return 0;
            }

            @Override
            public int getInt(int i) {
                return 0;
            }

            @Override
            public long getLong(int i) {
                return 0;
            }

            @Override
            public float getFloat(int i) {
                return 0;
            }

            @Override
            public double getDouble(int i) {
                return 0;
            }

            @Override
            public boolean isNull(int i) {
                return false;
            }
        };
    }

    /**
     * The chip's contact id passes through getCursorForConstruction unused; its data id and the
     * query type still go to the adapter.
     */
    @Override
    protected ListAdapter createAlternatesAdapter(DrawableRecipientChip chip) {
        Context context = getContext();

        return new RecipientAlternatesAdapter(getContext(),
                getCursorForConstruction(context, chip.getContactId(), getAdapter().getQueryType()),
                chip.getDataId(), getAdapter().getQueryType(), this) {
        };
    }
}
