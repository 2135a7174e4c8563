/*
 * Exposes a chip's recipient and its two ids, as the chips field and the alternates list read
 * them.
 */
package com.android.ex.chips.recipientchip;

import com.android.ex.chips.RecipientEntry;

/**
 * A chip: the recipient it stands for.
 */
public interface BaseRecipientChip {
    RecipientEntry getEntry();

    long getContactId();

    long getDataId();
}
