/*
 * Shows a titled list of strings in which several rows can be checked, and reports the outcome to
 * a MultiChoiceDialogCallback as an Intent carrying the request type and a list of checked
 * positions. A MultiChoiceAdapter is seeded with the preselected positions and receives this
 * dialog as its MultiChoiceCallback, whose setSelectedCount keeps the "N selected" label current.
 * OK sends the adapter's selection and Clear sends a null list; both then dismiss. The Cancel
 * button only dismisses. When clearDeepLink is set, send and cancel() first write the apply state
 * to "external_mode_state" in preferences.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.adapter.MultiChoiceAdapter;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.MultiChoiceCallback;
import com.ixlanor.helpdesk.view.api.MultiChoiceDialogCallback;

import java.util.ArrayList;
import java.util.Arrays;

public class MultiChoiceDialog extends AppCompatDialog implements View.OnClickListener, MultiChoiceCallback {

    private static final String TAG = MultiChoiceDialog.class.getSimpleName();

    public final static String DIALOG_TITLE = "dialog_title";
    public final static String LIST_ITEMS = "list_items";
    /**
     * Extra key under which send stores the checked positions; Clear stores a null list under it.
     */
    public final static String SELECTED_ITEMS = "selected_items";

    private final String mDialogTitle;
    private final String[] mItems;

    /**
     * Copied unchanged into the "request_type" extra of every result Intent.
     */
    private int mRequestType = 0;

    private final MultiChoiceDialogCallback mCallback;
    /**
     * Holds positions in mItems, not the item strings, and may be null, in which case the count
     * label starts hidden; OK replaces it with the adapter's list.
     */
    private ArrayList<Integer> mSelectedItems = null;

    private TextView mSelectedCountText;
    private ListView mListView;
    private Button okButton;
    private Button cancelButton;
    private Button clearButton;

    private View mSeparatorUp;
    private View mSeparatorDown;
    private View mSpaceUp;
    private View mSpaceDown;

    private MultiChoiceAdapter mAdapter;

    /**
     * When true, each exit through send or cancel() resets "external_mode_state" to apply.
     */
    private boolean clearDeepLink = true;

    public MultiChoiceDialog(Context context, String dialogTitle,
                             int requestType, String[] items,
                             ArrayList<Integer> selectedItems, MultiChoiceDialogCallback callback, boolean clearDeepLink) {
        super(context,R.style.DialogCompactNoBackground);
        this.mRequestType = requestType;
        this.mDialogTitle = dialogTitle;
        this.mItems = items;
        this.mSelectedItems = selectedItems;
        this.mCallback = callback;
        this.clearDeepLink = clearDeepLink;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_multi_choice_list);

        TextView title = (TextView) findViewById(R.id.multiTitle);
        title.setTypeface(Utils.getFontSemibold());
        title.setText(mDialogTitle);

        mSelectedCountText = (TextView) findViewById(R.id.selectedText);
        mSelectedCountText.setTypeface(Utils.getFontRegular());

        mListView = (ListView) findViewById(R.id.multiList);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        okButton.setTypeface(Utils.getFontSemibold());

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(Utils.getFontSemibold());

        clearButton = (Button) findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);
        clearButton.setTypeface(Utils.getFontSemibold());

        mSeparatorUp = findViewById(R.id.separatorUp);
        mSeparatorDown = findViewById(R.id.separatorDown);
        mSpaceUp = findViewById(R.id.spaceUp);
        mSpaceDown = findViewById(R.id.spaceDown);

        // Arrays.asList gives a fixed-size list view backed by mItems; the preselected positions
        // go to the adapter unchanged.
        mAdapter = new MultiChoiceAdapter(getContext(), android.R.layout.simple_list_item_1,
                Arrays.asList(mItems), mSelectedItems, this);
        mListView.setAdapter(mAdapter);

        // Posted so the check runs after the list has laid out its rows; before layout the last
        // visible position and the child bottoms are not yet known.
        mListView.post(fitsOnScreen);

        // The label starts from the preselection, e.g. three preselected positions show "3 " plus
        // the selected text, and null shows nothing.
        if(mSelectedItems != null){
            setSelectedCount(mSelectedItems.size());
        } else {
            setSelectedCount(0);
        }
    }

    @Override
    public void cancel(){
        if (clearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state",
                    Constants.ExternalModeState.apply.name());
        }
        dismiss();
    }
    
    /**
     * If the last row is visible and ends within the list height, every row fits, so the
     * separators are hidden and the spacers take their place. Otherwise the list scrolls and the
     * separators are shown. getChildAt takes a child index, which matches the adapter position
     * only while the first visible position is 0, as it is right after layout. An empty list fits.
     */
    private Runnable fitsOnScreen = new Runnable() {
        public void run() {
            int count = mListView.getLastVisiblePosition();
            if (count == mListView.getCount()-1 && (count < 0 || mListView.getChildAt(count).getBottom() <= mListView.getHeight())) {
                mSeparatorUp.setVisibility(View.INVISIBLE);
                mSeparatorDown.setVisibility(View.INVISIBLE);
                mSpaceDown.setVisibility(View.VISIBLE);
                mSpaceUp.setVisibility(View.VISIBLE);
            } else {
                mSeparatorUp.setVisibility(View.VISIBLE);
                mSeparatorDown.setVisibility(View.VISIBLE);
                mSpaceDown.setVisibility(View.GONE);
                mSpaceUp.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the result Intent, writes the preference if needed, hands the Intent to the callback
     * and only then dismisses.
     */
    private void send(ArrayList<Integer> selectedItems) {
        Intent intent = new Intent();
        intent.putExtra("request_type", mRequestType);
        // A null list is allowed here and is how Clear reports "nothing chosen".
        intent.putIntegerArrayListExtra(SELECTED_ITEMS, selectedItems);
        if (clearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state",
                    Constants.ExternalModeState.apply.name());
        }
        mCallback.onReturnValue(intent);
        dismiss();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // Buttons are matched by view id, so each handled view must carry the id of one of the
        // three buttons.
        if (clearButton.getId() == id) {
            clear();
        } else if (okButton.getId() == id) {
            ok();
        } else if (cancelButton.getId() == id) {
            // Dismisses without calling the callback and without writing the preference.
            this.dismiss();
        }
    }

    private void ok(){
        // Takes the selection from the adapter, not from the starting list, so changes made in the
        // list are what get reported.
        mSelectedItems = mAdapter.getSelectedItems();
        send(mSelectedItems);
    }

    private void clear(){
        // Sends null rather than an empty list, so the receiver must treat null as a cleared
        // selection.
        send(null);
    }

    @Override
    public void setSelectedCount(int count) {
        // Zero or a negative count hides the label; any positive count shows it, e.g. 2 gives "2 "
        // followed by the localized selected text.
        if(count > 0){
            mSelectedCountText.setVisibility(View.VISIBLE);
            mSelectedCountText.setText(count +" " + getContext().getString(R.string.dialog_multi_action_selected));
        } else {
            mSelectedCountText.setVisibility(View.GONE);
        }
    }
}
