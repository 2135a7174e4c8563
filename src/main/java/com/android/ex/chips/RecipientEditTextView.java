/*
 * Keeps each recipient as a DrawableRecipientChip span over "name, " in the text. The text after
 * the last chip's end is the pending text still being typed. A picked suggestion, or a comma or
 * semicolon typed after the pending text, turns that text into a chip through addRecipient. commit
 * first checks the address and reports the result to the validation callback. mEditingChips is
 * raised around the field's own edits so the text watcher does not read them as typing. Chips are
 * read back from the spans in text order, and a tap inside one opens a popup of its recipient's
 * alternatives.
 */
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.ixlanor.helpdesk.utils.ValidationUtils;
import com.ixlanor.helpdesk.view.api.ValidationCallback;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A field of recipient chips. A suggestion picked from the list, or an address typed and closed
 * with a comma, becomes a chip; the chips are the chosen recipients. Typed text that is not an
 * e-mail address stays text and is reported to the validation callback.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView implements RecipientAlternatesAdapter.OnCheckedItemChangedListener {

    /**
     * Added after every chip's name and covered by the chip's span, so pending text always starts
     * after it.
     */
    private static final String SEPARATOR = ", ";
    private static final int CHIP_COLOR = Color.rgb(0xC5, 0xCA, 0xE9);

    public interface IChipListener {
        void onDataChanged();
    }

    private BaseRecipientAdapter mAdapter;
    private IChipListener mChipListener;
    private ValidationCallback mValidationCallback;
    /**
     * True only while addRecipient or removeAllRecipients change the text; afterTextChanged
     * commits nothing then.
     */
    private boolean mEditingChips;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The typed part of the name is replaced by the chosen recipient's chip.
                getText().delete(pendingStart(), getText().length());
                // The click position indexes the adapter stored by setAdapter, so it names the
                // entry that was shown in that row.
                addRecipient(mAdapter.getItem(position), true);
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the text after the last chip is checked, so the separators inside chips
                // never cause a commit again.
                String pending = s.subSequence(pendingStart(), s.length()).toString();
                if (!mEditingChips && (pending.endsWith(",") || pending.endsWith(";"))) {
                    // Example: pending "foo ," gives "foo " after dropping the separator, and trim
                    // gives "foo". That is not an e-mail address, so no chip is made, the text
                    // stays and the callback gets false.
                    commit(pending.substring(0, pending.length() - 1).trim());
                }
            }
        });
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // The cast requires a BaseRecipientAdapter; any other adapter throws ClassCastException
        // here, after super has already taken it.
        mAdapter = (BaseRecipientAdapter) adapter;
    }

    @Override
    public BaseRecipientAdapter getAdapter() {
        return mAdapter;
    }

    public void setChipListener(IChipListener listener) {
        mChipListener = listener;
    }

    public void setValidationCallback(ValidationCallback callback) {
        mValidationCallback = callback;
    }

    /**
     * Picking a suggestion adds its chip in the item click listener instead.
     */
    @Override
    protected void replaceText(CharSequence text) {
    }

    public void addRecipient(RecipientEntry entry, boolean notify) {
        // An empty display name falls back to the destination, so a chip always shows some text.
        String name = TextUtils.isEmpty(entry.getDisplayName()) ? entry.getDestination() : entry.getDisplayName();
        mEditingChips = true;
        Editable text = getText();
        int start = pendingStart();
        // Example: pending "jo" and name "Jo Ray" leave "Jo Ray, " after the earlier chips.
        text.replace(start, text.length(), name + SEPARATOR);
        // The span covers the name and separator, so pendingStart moves past both. The exclusive
        // flags keep later typing outside the chip.
        text.setSpan(new DrawableRecipientChip(entry, CHIP_COLOR), start, start + name.length() + SEPARATOR.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Cleared before the listener runs, so edits made by the listener are treated as typing.
        mEditingChips = false;
        notifyChanged(notify);
    }

    public void removeAllRecipients(boolean notify) {
        mEditingChips = true;
        // Clearing the text also drops every chip span, so no chips remain.
        getText().clear();
        mEditingChips = false;
        notifyChanged(notify);
    }

    public Set<RecipientEntry> getChosenRecipients() {
        // A LinkedHashSet keeps the chips' text order. RecipientEntry does not override equals, so
        // only the same entry object in two chips is merged.
        Set<RecipientEntry> entries = new LinkedHashSet<>();
        for (DrawableRecipientChip chip : getChips()) {
            entries.add(chip.getEntry());
        }
        return entries;
    }

    /**
     * The text typed after the last chip, or null when there is none.
     */
    public String getLatestText() {
        // Trimmed, so text that is only whitespace counts as none.
        String pending = getText().subSequence(pendingStart(), getText().length()).toString().trim();
        return pending.isEmpty() ? null : pending;
    }

    /**
     * Turns the typed text into a chip; false when nothing was typed or it is not an address.
     */
    public boolean commitDefault() {
        String pending = getLatestText();
        // When nothing was typed, commit is skipped and the validation callback is not called.
        return pending != null && commit(pending);
    }

    @Override
    public void onCheckedItemChanged(int position) {
    }

    protected ListAdapter createAlternatesAdapter(DrawableRecipientChip chip) {
        // The cursor is null, so the adapter starts with no rows. The chip's data id marks which
        // row counts as current.
        return new RecipientAlternatesAdapter(getContext(), null, chip.getDataId(), mAdapter.getQueryType(), this);
    }

    /**
     * A tap on a chip lists its recipient's alternatives under the field.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift is handled, and only once an adapter is set, because the alternates
        // adapter needs its query type.
        if (event.getAction() == MotionEvent.ACTION_UP && mAdapter != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            for (DrawableRecipientChip chip : getChips()) {
                // Span ends are exclusive, so a tap just past a chip's separator goes to the
                // default handling instead.
                if (offset >= getText().getSpanStart(chip) && offset < getText().getSpanEnd(chip)) {
                    ListPopupWindow popup = new ListPopupWindow(getContext());
                    popup.setAnchorView(this);
                    popup.setAdapter(createAlternatesAdapter(chip));
                    popup.show();
                    // Returning true skips the default touch handling for this tap.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean commit(String address) {
        boolean valid = ValidationUtils.isValidEmail(address);
        if (valid) {
            // A typed address becomes a fake entry whose name and destination are both the
            // address.
            addRecipient(RecipientEntry.constructFakeEntry(address, address, true), true);
        }
        if (mValidationCallback != null) {
            // The callback hears both outcomes, so it can clear an error as well as show one.
            mValidationCallback.isValid(valid);
        }
        return valid;
    }

    private DrawableRecipientChip[] getChips() {
        final Editable text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        // Sorted by span start, so callers see chips in the order they appear in the text.
        Arrays.sort(chips, new Comparator<DrawableRecipientChip>() {
            @Override
            public int compare(DrawableRecipientChip a, DrawableRecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    private int pendingStart() {
        // Starts at 0, so with no chips the whole text is pending.
        int end = 0;
        for (DrawableRecipientChip chip : getChips()) {
            // The largest span end is where the last chip's separator ends.
            end = Math.max(end, getText().getSpanEnd(chip));
        }
        return end;
    }

    private void notifyChanged(boolean notify) {
        // Passing notify as false lets callers add or clear chips without a data-changed call.
        if (notify && mChipListener != null) {
            mChipListener.onDataChanged();
        }
    }
}
