/*
 * Marks a chip as a background-colour span over its text. It carries the RecipientEntry so the
 * field can read its recipients back from the spans, and both ids come from that entry.
 */
package com.android.ex.chips.recipientchip;

import android.text.style.BackgroundColorSpan;

import com.android.ex.chips.RecipientEntry;

/**
 * A chip drawn over its recipient's name in the text.
 */
public class DrawableRecipientChip extends BackgroundColorSpan implements BaseRecipientChip {

    /**
     * Fixed at construction; both id getters read it again on every call.
     */
    private final RecipientEntry mEntry;

    public DrawableRecipientChip(RecipientEntry entry, int color) {
        super(color);
        mEntry = entry;
    }

    @Override
    public RecipientEntry getEntry() {
        return mEntry;
    }

    @Override
    public long getContactId() {
        return mEntry.getContactId();
    }

    @Override
    public long getDataId() {
        return mEntry.getDataId();
    }
}
