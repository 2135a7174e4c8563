/*
 * Lets the user pick CC recipients for an incident as chips, then returns them to the caller as
 * activity results. onCreate reads the extras, sets up the group list and the chip field, and
 * schedules filling the chips from whichever initial CC format was passed. Typing in the field
 * filters the list after an idle delay, and tapping a list row adds that group as a chip. The
 * action button validates any loose text, then returns two parallel arrays, display strings and
 * serialized groups, and echoes the request type. The cancel image returns RESULT_CANCELED.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.ex.chips.GroupRecipientAdapter;
import com.android.ex.chips.GroupRecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.adapter.GroupAdapter;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.utils.ValidationUtils;
import com.ixlanor.helpdesk.view.api.BaseListView;
import com.ixlanor.helpdesk.view.api.ValidationCallback;
import com.ixlanor.helpdesk.view.snackbar.SnackBar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;

public class CCDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, BaseListView, SwipeRefreshLayout.OnRefreshListener, ValidationCallback, SnackBar.OnMessageClickListener {

    public static final String DIALOG_TITLE = "dialog_title";
    public static final String ACTION_TITLE = "action_title";
    public static final String INCIDENT_ID = "incident_id";
    public static final String CC = "cc_array";
    public static final String GROUP_ARRAY = "group_array";
    public static final String CC_JSON = "cc_json";

    private static final String TAG = "CCDialog";

    /**
     * Read from the "request_type" extra and copied unchanged into the result Intent so the caller
     * can tell which request it gets back.
     */
    private int mRequestType = 0;

    private Context mContext;

    private TextView mEmptyView;

    private ImageView cancelImg;
    private Button selectedButton;
    private GroupRecipientEditTextView mCCField;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private GroupAdapter mAdapter;
    private GroupRecipientAdapter mGroupAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    private MyDataSetObserver myDataSetObserver;
    /**
     * The group last tapped in the list, read by chipSelectedItem.
     */
    private Object mSelectedItem;
    /**
     * Initial recipients as "Name <email>" strings; when present, these are used in place of
     * mCCJson.
     */
    private String[] mCC;
    /**
     * Initial recipients as serialized Group JSON, used only when mCC is null.
     */
    private String[] mCCJson;
    /**
     * When true, onDestroy sets the "external_mode_state" preference back to apply.
     */
    private boolean mClearDeepLink;
    private Incident mIncident;

    private SnackBar mSnackBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.FullscreenDialog);
        setContentView(R.layout.dialog_cc_list);

        LocalStorage.getInstance().getAppState().setCurrentActivity(this);

        cancelImg = (ImageView) findViewById(R.id.imgCancel);
        cancelImg.setOnClickListener(this);

        selectedButton = (Button) findViewById(R.id.actionButton);
        selectedButton.setOnClickListener(this);
        selectedButton.setTypeface(Utils.getFontRegular());

        mCCField = (GroupRecipientEditTextView) findViewById(R.id.ccField);
        mCCField.setTypeface(Utils.getFontRegular());


        mContext = this;

        mListView = (ListView) findViewById(R.id.userList);
        mListView.setOnItemClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.swipe2, R.color.swipe1, R.color.swipe2);

        mEmptyView = (TextView) findViewById(R.id.emptyView);
        mEmptyView.setTypeface(Utils.getFontRegular());
        mEmptyView.setText(mContext.getString(R.string.incidents_empty_list_search_title));

        // Without extras, no adapter, observer or chip tokenizer is created, and the list stays
        // empty.
        Bundle args = getIntent().getExtras();

        if (args != null) {

            String title = args.getString(DIALOG_TITLE);
            String actionTitle = args.getString(ACTION_TITLE);
            String incidentId = args.getString(INCIDENT_ID);
            if (incidentId != null) {
                mIncident = LocalStorage.getInstance().getModel().getIncident(incidentId);
            }

            mCC = args.getStringArray(CC);
            mCCJson = args.getStringArray(CC_JSON);
            mRequestType = args.getInt("request_type");
            mClearDeepLink = args.getBoolean("clear_deep_link", false);

            mAdapter = new GroupAdapter(mContext, android.R.layout.simple_list_item_1, R.layout.list_users_large, this, false,true);

            mListView.setAdapter(mAdapter);

            mCCField.setHint(title);
            selectedButton.setText(actionTitle);

            // The first load runs before the observer is registered, so an empty result from this
            // call does not by itself reveal the empty view.
            mAdapter.reload();
            myDataSetObserver = new MyDataSetObserver();
            mAdapter.registerDataSetObserver(myDataSetObserver);
            setChips();
        }


        mCCField.addTextChangedListener(new TextWatcher() {

            // Each edit posts a new inputFinishChecker; the checker's time test lets the ones
            // posted before a later edit do nothing.
            public void afterTextChanged(Editable s) {
                lastTextEdit = System.currentTimeMillis();
                handler.postDelayed(inputFinishChecker, Constants.IDLE_SEARCH);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });

        // Existing recipients are added to the field only after IDLE_SEARCH, not during onCreate.
        updateCChandler.postDelayed(updateCCRunner, Constants.IDLE_SEARCH);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the dialog when the shared model reports missing resources.
        if (LocalStorage.getInstance().getModel().isMissingResources()) {
            finish();
        }
    }

    private void setChips() {

        mCCField.setTokenizer(new Rfc822Tokenizer());
        // A threshold of 1 starts suggestions from the first typed character; the Rfc822Tokenizer
        // splits the field on commas like an address line.
        mCCField.setThreshold(1);
        mCCField.setValidationCallback(this);

        ArrayList<RecipientEntry> list = new ArrayList<RecipientEntry>();

        mGroupAdapter = new GroupRecipientAdapter(mContext, 4, list);

        mCCField.setAdapter(mGroupAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null && myDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(myDataSetObserver);
        }
        if (mClearDeepLink) {
            // Puts the deep-link state back to apply whenever the dialog was opened with
            // clear_deep_link.
            PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
        }
    }

    private void cancel() {
        Utils.closeKeyboard(mContext, mCCField);
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Pending text with no comma is treated as one address: if it is a valid email it becomes a
     * chip before reading recipients, otherwise the snackbar shows and nothing is returned. Null
     * text, or text with a comma, skips this check.
     */
    private void sendSelected() throws JSONException {
        boolean valid = true;
        String text = mCCField.getLatestText();
        if (text != null && !text.contains(",")) {
            valid = ValidationUtils.isValidEmail(text);
            if (valid) {
                mCCField.commitDefault();
            }
        }
        if (valid) {
            Intent result = new Intent();
            result.putExtra("request_type", mRequestType);

            // ccArray and groupArray share each index, so entry i in both describes the same
            // recipient.
            int size = mCCField.getChosenRecipients().size();
            String[] ccArray = new String[size];
            String[] groupArray = new String[size];
            int index = 0;

            for (RecipientEntry entry : mCCField.getChosenRecipients()) {
                Group group = entry.getGroup();
                if (group == null) {
                    // Plain address chips have no Group, so one is built from the chip's name and
                    // address to keep groupArray complete.
                    group = new Group(entry.getDisplayName(), entry.getDestination());
                }
                groupArray[index] = group.serializeToJson(group).toString();
                ccArray[index] = TextUtils.isEmpty(entry.getDestination()) ? entry.getDisplayName() : entry.getDisplayName() + " <" + entry.getDestination() + ">";
                index++;
            }

            result.putExtra(CC, ccArray);
            result.putExtra(GROUP_ARRAY, groupArray);
            setResult(RESULT_OK, result);
            Utils.closeKeyboard(mContext, mCCField);
            finish();
        }
        else {
            showSnackBar();
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (selectedButton.getId() == id) {
            try {
                sendSelected();
            } catch (JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        } else if (cancelImg.getId() == id) {
            cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Adds the tapped group as a chip, then rebuilds the list with its footer.
        mSelectedItem = mAdapter.getItem(i);
        chipSelectedItem(mSelectedItem);
        // Removing before adding keeps a single copy of the footer, and setting the adapter again
        // rebuilds the list with it.
        mListView.removeFooterView(mAdapter.getFooterView());
        mListView.addFooterView(mAdapter.getFooterView());
        mListView.setAdapter(mAdapter);
    }

    @Override
    public View getEmptyView() {
        return null;
    }

    private void chipSelectedItem(Object item) {
        if (mSelectedItem != null && mSelectedItem instanceof Group) {
            Group group = (Group) mSelectedItem;

            // The "== Me ==" entry is replaced by a group built from the logged-in user's name,
            // email and avatar, marked as a user.
            if (group.getName().equals("== Me ==")) {
                group = new Group(LocalStorage.getInstance().getAppState().getUser().getName(), LocalStorage.getInstance().getAppState().getUser().getEmail());
                group.setAvatar(LocalStorage.getInstance().getAppState().getUser().getAvatar());
                group.setIs_user("true");
            }

            addCC(group);
        }
    }

    /**
     * Each JSON string that deserializes to a Group becomes a chip whose id counts up from 1;
     * strings that do not yield a Group are skipped.
     */
    public void populateCCJson() {
        if (mCCJson != null) {
            int index = 0;
            RecipientEntry entry = null;
            for (String c : mCCJson) {
                entry = null;
                JsonSerializable jsonSerializable = new Group().deserializeJson(c);
                Group group = null;

                if (jsonSerializable != null && jsonSerializable instanceof Group) {
                    group = (Group) jsonSerializable;
                }

                if (group != null) {
                    index++;
                    entry = RecipientEntry.constructGroupEntry(group, index);
                    entry.setImageView((RoundedImageView) LayoutInflater.from(mContext).inflate(R.layout.chips_recipient_dropdown_item, null, false).findViewById(R.id.chipsIcon));

                    Avatar avatar = group.getAvatar();

                    // A URL avatar is loaded by Picasso into the chip's image view, and the chip
                    // photo is refreshed only when the load succeeds. Otherwise initials plus a
                    // color are drawn into a bitmap at once. With neither, the chip has no
                    // picture.
                    if (avatar != null && avatar.getAvatar_url() != null) {
                        final RecipientEntry finalEntry = entry;
                        Picasso.with(mContext).load(avatar.getAvatar_url()).into(finalEntry.getImageView(), new Callback() {
                            @Override
                            public void onSuccess() {
                                mCCField.getAdapter().fetchPhoto(finalEntry, null);
                            }

                            @Override
                            public void onError() {}
                        });
                    } else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null) {
                        CharacterDrawable characterDrawable = new CharacterDrawable(avatar.getInitials(), Color.parseColor(avatar.getColor()));
                        Bitmap myBitmap = Utils.drawableToBitmap(characterDrawable);
                        entry.getImageView().setImageBitmap(myBitmap);
                        mCCField.getAdapter().fetchPhoto(entry, null);
                    }
                }

               if (entry != null) {
                   mCCField.addRecipient(entry, true);
               }
            }
        }
    }

    public void populateCC() {
        if (mCC == null) {
            return;
        }

        for (String cc : mCC) {
            String name = "";
            String email = "";

            String[] components = cc.split("<");
            name = components[0].trim();
            if (components.length > 1) {
                email = components[1].substring(0, components[1].length() - 1);
            } else {
                email = name;
            }

            // A name that matches one of the incident's CC groups is restored as that group's
            // chip; any other name becomes a plain name/email chip.
            Group group = mIncident.getCcGroup(name);

            if (group != null) {
                addCC(group);
            } else {
                mCCField.addRecipient(RecipientEntry.constructFakeEntry(name, email, true), true);
            }
        }
    }

    private void addCC(Group group) {
        // Each group chip gets a random int id, unlike populateCCJson, which numbers its chips in
        // order.
        RecipientEntry entry = RecipientEntry.constructGroupEntry(group, new Random().nextInt());
        entry.setImageView((RoundedImageView) LayoutInflater.from(mContext).inflate(R.layout.chips_recipient_dropdown_item, null, false).findViewById(R.id.chipsIcon));

        Avatar avatar = group.getAvatar();
        if (avatar != null && avatar.getAvatar_url() != null) {
            final RecipientEntry finalEntry = entry;
            Picasso.with(mContext).load(avatar.getAvatar_url()).into(finalEntry.getImageView(), new Callback() {
                @Override
                public void onSuccess() {
                    mCCField.getAdapter().fetchPhoto(finalEntry, null);
                }

                @Override
                public void onError() {}
            });
        }
        else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null) {
            CharacterDrawable characterDrawable = new CharacterDrawable(avatar.getInitials(), Color.parseColor(avatar.getColor()));
            Bitmap myBitmap = Utils.drawableToBitmap(characterDrawable);
            entry.getImageView().setImageBitmap(myBitmap);
            mCCField.getAdapter().fetchPhoto(entry, null);
        }
        mCCField.addRecipient(entry, true);
    }

    public ListView getListView() {
        return mListView;
    }

    @Override
    public SwipeRefreshLayout getSwipeLayout() {
        return mSwipeLayout;
    }

    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The swipe spinner is switched off after 3000 ms whatever the reload does, while the list
     * reloads at once.
     */
    public void onRefresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(false);

            }
        }, 3000);
        mAdapter.reload();
    }

    /**
     * Shows the empty text when the adapter becomes empty. Once it is set as the list's empty
     * view, ListView itself hides it again when rows come back.
     */
    private class MyDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            if (mAdapter.isEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);
                mListView.setEmptyView(mEmptyView);
            }
        }
    }

    // Returns the trimmed text typed after the last comma
    public String getLastText() {
        String text = mCCField.getText().toString() ;
        if (!TextUtils.isEmpty(text) && text.contains(",")) {
            int lastIndex = text.lastIndexOf(",");
            text = text.substring(lastIndex + 1);
        }

        return text != null ? text.trim() : text;
    }

    private long lastTextEdit = 0;
    private Handler handler = new Handler();
    private Handler updateCChandler = new Handler();

    /**
     * The last filter string sent to the adapter, so the same query is not filtered again.
     */
    private String latestQueryWord = null;


    /**
     * Runs once, IDLE_SEARCH after onCreate, to turn the passed recipients into chips.
     */
    private Runnable updateCCRunner = new Runnable() {
        public void run() {
            if (mCC != null) {
                populateCC();
            } else if (mCCJson != null) {
                populateCCJson();
            }
        }
    };

    private Runnable inputFinishChecker = new Runnable() {

        public void run() {
            // Acts only if no later edit came more than 500 ms after the one that posted this
            // check. With edits 1000 ms apart, the first check runs near t+IDLE_SEARCH, but the
            // limit is t+1000+IDLE_SEARCH-500, so it does nothing and leaves the work to the later
            // check.
            if (System.currentTimeMillis() > (lastTextEdit + Constants.IDLE_SEARCH - 500)) {
                String data = getLastText();
                if (latestQueryWord == null || !latestQueryWord.equals(data)) {
                    latestQueryWord = data;
                    mAdapter.activeFilter(latestQueryWord);
                    mListView.removeFooterView(mAdapter.getFooterView());
                    mListView.addFooterView(mAdapter.getFooterView());
                    mListView.setAdapter(mAdapter);
                }
            }

        }

    };

    @Override
    public void isValid(boolean isValid) {
        if (!isValid) {
            showSnackBar();
        }
    }

    private void showSnackBar() {
        // The previous snackbar is hidden first, so only one error message shows at a time.
        if(mSnackBar != null) {
            mSnackBar.hide();
        }
        mSnackBar = DialogUtils.showSlaSnackbar(mContext.getString(R.string.error_message_cc), mContext.getString(R.string.snackbar_button_ok), this);
        Utils.closeKeyboard(this, mCCField);
    }

    @Override
    public void onMessageClick(String tag) {

    }
}
