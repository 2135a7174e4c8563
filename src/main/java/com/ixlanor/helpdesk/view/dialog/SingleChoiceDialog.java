/*
 * A dialog lists strings for single selection through SingleChoiceAdapter, which reports taps back
 * through setSelected. OK returns the tapped index, clear returns -1, and cancel only dismisses.
 * Results go to SingleChoiceDialogCallback as an Intent carrying the request type, the index and
 * the dialog title under custom_field_name. Any dismissal, including the one after sending, runs
 * onDismiss, which resets the external_mode_state preference when clearDeepLink is set.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.adapter.SingleChoiceAdapter;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.SingleChoiceCallback;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;

import java.util.Arrays;

public class SingleChoiceDialog extends AppCompatDialog implements SingleChoiceCallback, View.OnClickListener, DialogInterface.OnDismissListener {

    private static final String TAG = SingleChoiceDialog.class.getSimpleName();
    public static final String SELECTED_ITEM = "selected_item";

    private Context mContext;
    private ListView listView;
    private Button okButton, cancelButton, clearButton;
    private View mSeparatorUp, mSeparatorDown, mSpaceUp, mSpaceDown;
    private final String mDialogTitle;
    /**
     * Passed to the adapter as its checked row and used to scroll the list to it.
     */
    private final int mCheckedItem;
    private final String[] mList;
    private int mRequestType = -1;
    /**
     * Starts at the checked item, so pressing OK without a tap returns the original choice.
     */
    private int mSelectedItem = -1;
    private final boolean isClearAllow;
    private String mCustomFieldName;
    private SingleChoiceDialogCallback mCallback;

    private boolean mClearDeepLink = true;

    public SingleChoiceDialog(Context context, String dialogTitle, int requestType, int checkedItem, String[] list,
                              boolean isClearAllow, SingleChoiceDialogCallback callback, boolean clearDeepLink) {
        super(context, R.style.DialogCompactNoBackground);
        mContext = context;
        mDialogTitle = dialogTitle;
        mRequestType = requestType;
        mCheckedItem = checkedItem;
        mList = list;
        this.isClearAllow = isClearAllow;
        // The title doubles as the custom field name sent back with the result.
        mCustomFieldName = dialogTitle;
        mCallback = callback;
        mSelectedItem = checkedItem;
        mClearDeepLink = clearDeepLink;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_single_choice_list);
        setOnDismissListener(this);

        listView = (ListView) findViewById(R.id.dialogList);
        TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
        dialogTitle.setTypeface(Utils.getFontSemibold());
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

        if (!isClearAllow) clearButton.setVisibility(View.GONE);
        dialogTitle.setText(mDialogTitle);

        // With a null list no adapter is set and fitsOnScreen is never posted; OK still sends the
        // initial checked index.
        if (mList != null) {
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(
                    mContext,
                    android.R.layout.simple_list_item_1,
                    Arrays.asList(mList),
                    mCheckedItem,
                    this);

            listView.setAdapter(adapter);

            // Posted to run later on the UI thread, after the list has had a chance to lay out its
            // rows.
            listView.post(fitsOnScreen);
        }
    }

    /**
     * Shows the scroll separators only when the list overflows. For example, with 5 items, last
     * visible position 4 equals count - 1, and a bottom of 400 within a height of 500 means
     * everything fits, so the separators hide and the spacers show. It returns early when the list
     * is missing or no child exists at that index, and both branches scroll to the checked item.
     */
    private Runnable fitsOnScreen = new Runnable() {
        @Override
        public void run() {
            if (listView == null)
                return;
            final int last = listView.getLastVisiblePosition();
            if (listView.getChildAt(last) == null)
                return;
            if (last == listView.getCount() - 1
                    && listView.getChildAt(last).getBottom() <= listView.getHeight()) {
                // All items are visible. Hide the ScrollIndicators.
                mSeparatorUp.setVisibility(View.INVISIBLE);
                mSeparatorDown.setVisibility(View.INVISIBLE);
                mSpaceDown.setVisibility(View.VISIBLE);
                mSpaceUp.setVisibility(View.VISIBLE);
                listView.setSelection(mCheckedItem);
            } else {
                mSeparatorUp.setVisibility(View.VISIBLE);
                mSeparatorDown.setVisibility(View.VISIBLE);
                mSpaceDown.setVisibility(View.GONE);
                mSpaceUp.setVisibility(View.GONE);
                listView.setSelection(mCheckedItem);
            }
        }
    };

    @Override
    public void setSelected(int id) {
        mSelectedItem = id;
    }

    @Override
    public void onClick(View v) {
        final int clickedId = v.getId();
        if (clearButton.getId() == clickedId) {
            clear();
        } else if (okButton.getId() == clickedId) {
            ok();
        } else if (cancelButton.getId() == clickedId) {
            dismiss();
        }
    }

    private void ok() {
        send(mSelectedItem);
    }

    /**
     * The callback receives the result before dismiss, and dismiss then triggers onDismiss.
     */
    private void send(int position) {
        Intent data = new Intent();
        data.putExtra("request_type", mRequestType);
        data.putExtra(SELECTED_ITEM, position);
        data.putExtra("custom_field_name", mCustomFieldName);
        mCallback.onReturnValue(data);
        this.dismiss();
    }

    private void clear() {
        // Sends -1 to mean that no item is chosen.
        send(-1);
    }

    /**
     * Runs on every dismissal, whether from cancel, OK, clear or any other way the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (mClearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
        }
    }
}
