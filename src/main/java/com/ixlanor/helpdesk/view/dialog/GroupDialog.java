/*
 * Shows a group assignee in a dialog: its name, a member count and a scrolling list of members.
 * Close dismisses the dialog. Replace dismisses it and opens the assignee search dialog with the
 * same deep-link flag. After the members are bound, a posted check hides the bottom separator when
 * the whole list fits on screen.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.adapter.MembershipsAdapter;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    public static final String INCIDENT_ID = "incident_id";

    private static final String TAG = "GroupDialog";

    private Context mContext;
    private TextView mGroupName;
    private TextView mGroupMembersTitle;
    private ListView mMembershipsList;
    private View mSeparatorDown;

    private Button mCloseButton;
    private Button mReplaceButton;

    private Group mAssignee;
    private boolean mClearDeepLink;

    /**
     * Runs after layout, via post, because it reads child positions and heights. If the last row
     * is visible and its bottom lies within the list's height, there is nothing below to separate,
     * so the separator is hidden; in every other case it is shown.
     */
    private Runnable fitsOnScreen = new Runnable() {
        public void run() {
            int pos = mMembershipsList.getLastVisiblePosition();
            if (pos == mMembershipsList.getCount() - 1) {
                View lastMemberView = mMembershipsList.getChildAt(pos);
                if (lastMemberView.getBottom() <= mMembershipsList.getHeight()) {
                    mSeparatorDown.setVisibility(View.INVISIBLE);
                    return;
                }
            }
            mSeparatorDown.setVisibility(View.VISIBLE);
        }

    };

    /**
     * The context must be an Activity, because replace casts it to one to open the search dialog.
     */
    public GroupDialog(Context context, Group assignee, boolean clearDeepLink) {
        super(context);
        mContext = context;
        mAssignee = assignee;
        mClearDeepLink = clearDeepLink;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_group);

        mGroupName = (TextView) findViewById(R.id.groupName);
        mGroupName.setTypeface(Utils.getFontSemibold());

        mGroupMembersTitle = (TextView) findViewById(R.id.groupMembersTitle);
        mGroupMembersTitle.setTypeface(Utils.getFontRegular());

        mMembershipsList = (ListView) findViewById(R.id.groupMembershipsList);

        mSeparatorDown = findViewById(R.id.separatorDown);

        mReplaceButton = (Button) findViewById(R.id.replaceButton);
        mReplaceButton.setOnClickListener(this);
        mReplaceButton.setTypeface(Utils.getFontSemibold());

        mCloseButton = (Button) findViewById(R.id.closeButton);
        mCloseButton.setOnClickListener(this);
        mCloseButton.setTypeface(Utils.getFontSemibold());

        populateContent(mAssignee);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == mCloseButton.getId()) {
            close();
        } else if (id == mReplaceButton.getId()) {
            replace();
        }
    }

    private void replace() {
        close();
        // Opens the search dialog with REQUEST_DIALOG_ASSIGNEE, so the result goes back to the
        // hosting activity as an assignee pick, and the deep-link flag is passed on.
        DialogUtils.openSearchDialog((Activity) mContext, mContext.getString(R.string.dialog_title_assignee), mContext.getString(R.string.action_title_assignee), Constants.REQUEST_DIALOG_ASSIGNEE, false, null, mClearDeepLink);
    }

    private void close() {
        this.dismiss();
    }

    public void populateContent(Group group) {

        // An empty or null name leaves the layout's own text.
        if (!TextUtils.isEmpty(group.getName())) {
            mGroupName.setText(group.getName());
        }

        // For a group with 3 memberships, the title reads "3" followed by the members string. With
        // no memberships, the list stays empty and the separator check is never posted.
        if (group.getMemberships() != null && group.getMemberships().length > 0) {
            mGroupMembersTitle.setText(group.getMemberships().length + " " + mContext.getString(R.string.dialog_members));
            ArrayList members = new ArrayList<>(Arrays.asList(group.getMemberships()));
            MembershipsAdapter adapter = new MembershipsAdapter(mContext,android.R.layout.simple_list_item_1, members,R.layout.list_users);
            mMembershipsList.setAdapter(adapter);

            mMembershipsList.post(fitsOnScreen);
        }
    }

    @Override public void onDismiss(DialogInterface dialog) {
        // When used as a dismiss listener with the flag set, it puts the "external_mode_state"
        // preference back to apply.
        if (mClearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
        }
    }
}
