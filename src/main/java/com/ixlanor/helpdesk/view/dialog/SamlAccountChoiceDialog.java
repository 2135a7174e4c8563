/*
 * Lets the user pick one of a list of email addresses or enter another one, and reports the choice
 * to a SingleChoiceDialogCallback as an Intent with the address under EMAIL. The
 * SamlAccountAdapter receives this dialog as its SingleChoiceCallback, and setSelected maps a
 * position to the address at that index. "Another account" opens a second dialog through
 * DialogUtils and passes its answer on in the same way. Cancel and the back press both report null
 * instead of an Intent.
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
import com.ixlanor.helpdesk.adapter.SamlAccountAdapter;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.SingleChoiceCallback;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;

import java.util.List;

public class SamlAccountChoiceDialog extends AppCompatDialog implements SingleChoiceCallback, View.OnClickListener {

    private static final String TAG = SamlAccountChoiceDialog.class.getSimpleName();

    public static final String EMAIL = "email";

    private Context mContext;
    private List<String> mList;
    private SingleChoiceDialogCallback mCallback;
    private ListView listView;

    private Button anotherAccountButton;
    private Button cancelButton;

    private View mSeparatorUp;
    private View mSeparatorDown;
    private View mSpaceUp;
    private View mSpaceDown;

    public SamlAccountChoiceDialog(Context context, List<String> list,
                               SingleChoiceDialogCallback callback) {
        super(context, R.style.DialogCompactNoBackground);
        this.mContext = context;
        this.mList = list;
        this.mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceStated) {
        super.onCreate(savedInstanceStated);

        setContentView(R.layout.dialog_saml_account_choice_list);

        listView = (ListView) findViewById(R.id.dialogList);

        TextView title = (TextView) findViewById(R.id.dialogTitle);
        title.setTypeface(Utils.getFontSemibold());

        anotherAccountButton = (Button) findViewById(R.id.anotherAccountButton);
        anotherAccountButton.setOnClickListener(this);
        anotherAccountButton.setTypeface(Utils.getFontSemibold());

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(Utils.getFontSemibold());

        mSeparatorUp = findViewById(R.id.separatorUp);
        mSeparatorDown = findViewById(R.id.separatorDown);
        mSpaceUp = findViewById(R.id.spaceUp);
        mSpaceDown = findViewById(R.id.spaceDown);

        // With a null list no adapter is set and the layout check is never posted, so the
        // separators and spacers keep the visibility the layout gives them.
        if (mList != null) {
            final SamlAccountAdapter adapter = new SamlAccountAdapter(
                    mContext, android.R.layout.simple_list_item_1, mList, -1, this);
            listView.setAdapter(adapter);

            listView.post(fitsOnScreen);
        }
    }

    @Override
    public void setSelected(int pos) {
        selectEmail(pos);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (anotherAccountButton.getId() == id) {
            anotherAccount();
        } else if (cancelButton.getId() == id) {
            // Null tells the caller that nothing was chosen; the dialog is dismissed after the
            // callback returns.
            mCallback.onReturnValue(null);
            this.dismiss();
        }
    }

    private Runnable fitsOnScreen = new Runnable() {
        public void run() {

            if(listView != null) {
                int count = listView.getLastVisiblePosition();
                // With no rows the last visible position is -1 and getChildAt returns null, so the
                // separators and spacers are left untouched.
                if (listView.getChildAt(count) != null) {
                    // If every row fits, the separators are hidden and the spacers take their
                    // place; otherwise the list scrolls, so the separators show and the spacers
                    // collapse.
                    if (count == listView.getCount() - 1 && listView.getChildAt(count).getBottom() <= listView.getHeight()) {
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
            }
        }
    };


    @Override
    public void onBackPressed(){
        mCallback.onReturnValue(null);
        // Null is reported first; super.onBackPressed then cancels the dialog.
        super.onBackPressed();
    }

    private void anotherAccount() {
        // This dialog stays open until the other dialog answers, and returnValue then dismisses
        // it.
        DialogUtils.openSamlAnotherAccountDialog(mContext, new SingleChoiceDialogCallback() {
            @Override
            public void onReturnValue(Intent intent) {
                // The entered address is read under the same EMAIL key that this dialog uses for
                // its own result.
                returnValue(intent.getStringExtra(EMAIL));
            }
        });
    }

    private void selectEmail(int pos) {
        returnValue(mList.get(pos));
    }

    /**
     * Every positive result goes through here, so callers always receive a single EMAIL extra and
     * the dialog is then dismissed.
     */
    private void returnValue(String email) {
        Intent intent = new Intent();
        intent.putExtra(EMAIL, email);
        mCallback.onReturnValue(intent);
        dismiss();
    }
}
