/*
 * A full-screen activity lets the user filter a list of requesters or groups from GroupAdapter,
 * pick one, and return it to the caller as JSON. onCreate reads the intent extras, builds the
 * adapter, registers a data-set observer and asks the adapter to reload. Typing is throttled
 * through a Handler so that filtering runs only once input has gone idle. A list tap only stores
 * the item: the action button serializes it in sendSelected and finishes with RESULT_OK, while the
 * cancel image finishes with RESULT_CANCELED. The idle checker sets isAlreadyQueried and each
 * adapter data change clears it.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.adapter.GroupAdapter;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.BaseListView;

import org.json.JSONException;

public class SearchDialog extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, BaseListView,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key under which sendSelected puts the serialized selection in the result intent.
     */
    public static final String JSON_SELECTED = "json_selected";
    /**
     * Key for the text shown on the action button.
     */
    public static final String ACTION_TITLE = "action_title";
    /**
     * Key for the text used as the search field hint.
     */
    public static final String DIALOG_TITLE = "dialog_title";

    private static final String TAG = SearchDialog.class.getSimpleName();
    private EditText mTextSearch;
    private Context mContext;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private GroupAdapter mAdapter;
    private Object mSelectedItem;
    private Button selectedButton;
    private ImageView cancelImg;
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mEmptyView;
    /**
     * Sent back unchanged in the result so the caller can match it to its request; it stays 0 when
     * the extra is absent.
     */
    private int mRequestType = 0;
    private String mCustomFieldName;
    /**
     * Chooses whether sendSelected casts the selection to Requester or Group, and is also passed
     * to the adapter.
     */
    private boolean isRequesters;
    // A timer and a text watcher to limit the query rate to the server
    private long lastTextEdit = 0;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity.
     */
    private Handler handler = new Handler();
    /**
     * Set once a filter has started; MyDataSetObserver clears it on the next data change so that a
     * later idle check can filter again.
     */
    private boolean isAlreadyQueried = false;

    private Runnable inputFinishChecker = new Runnable() {
        public void run() {
            // The check passes once the last edit is at least IDLE_SEARCH - 500 ms old. For edits
            // at t and t+300, the runnable posted at t fires at t+IDLE_SEARCH, finds the last edit
            // IDLE_SEARCH-300 ms old and filters. If the second edit came at t+600, that runnable
            // does nothing and the one posted by the second edit does the filtering.
            if (System.currentTimeMillis() > (lastTextEdit + Constants.IDLE_SEARCH - 500)) {
                if (!isAlreadyQueried) {
                    isAlreadyQueried = true;

                    // Filters with the whole current text, not just the last change, and then sets
                    // the adapter on the list again.
                    mAdapter.activeFilter(mTextSearch.getText().toString());
                    mListView.setAdapter(mAdapter);
                }
            }
        }
    };

    private boolean mClearDeepLink;
    private MyDataSetObserver mMyDataSetObserver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.FullscreenDialog);
        setContentView(R.layout.dialog_search_list);

        cancelImg = (ImageView) findViewById(R.id.imgCancel);
        cancelImg.setOnClickListener(this);

        selectedButton = (Button) findViewById(R.id.actionButton);
        selectedButton.setOnClickListener(this);
        selectedButton.setTypeface(Utils.getFontRegular());

        mTextSearch = (EditText) findViewById(R.id.searchWord);
        mTextSearch.setTypeface(Utils.getFontRegular());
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

        // Without extras no adapter is built or loaded, and the mode fields keep their defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            String dialogTitle = bundle.getString(DIALOG_TITLE);
            String actionTitle = bundle.getString(ACTION_TITLE);
            mCustomFieldName = bundle.getString("custom_field_name");
            mRequestType = bundle.getInt("request_type");
            isRequesters = bundle.getBoolean("isRequesters");
            mClearDeepLink = bundle.getBoolean("clear_deep_link", false);
            // The last argument is true only when a custom field name was passed in.
            mAdapter = new GroupAdapter(mContext,
                    android.R.layout.simple_list_item_1, R.layout.list_users_large,
                    this, isRequesters, mCustomFieldName != null);

            mListView.setAdapter(mAdapter);
            mTextSearch.setHint(dialogTitle);
            selectedButton.setText(actionTitle);

            // The observer is registered before reload, so a data change announced by that first
            // load already reaches it.
            mMyDataSetObserver = new MyDataSetObserver();
            mAdapter.registerDataSetObserver(mMyDataSetObserver);
            mAdapter.reload();
        }

        // Search query throttling
        mTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lastTextEdit = System.currentTimeMillis();
                // Earlier posts are not removed, so several checks may be pending at once; the
                // timestamp test and isAlreadyQueried decide which of them acts.
                handler.postDelayed(inputFinishChecker, Constants.IDLE_SEARCH);
            }
        });
    }

    /**
     * Closes the keyboard and finishes with no result data.
     */
    private void cancel() {
        Utils.closeKeyboard(mContext, mTextSearch);
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The observer exists only when extras were present in onCreate, hence both null checks
        // before unregistering.
        if (mAdapter != null && mMyDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mMyDataSetObserver);
        }

        // When the caller asked for it, any exit from the dialog writes the apply state name to
        // the external_mode_state preference.
        if (mClearDeepLink) {
            PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Finishes without setting a result whenever the model reports missing resources on
        // resume.
        if (LocalStorage.getInstance().getModel().isMissingResources()) {
            finish();
        }
    }

    /**
     * Needs a tapped item; without one it shows a toast and the dialog stays open. The "== Me =="
     * entry is replaced by the signed-in user's email, name and avatar from LocalStorage, keeping
     * the entry's id. In each branch the JSON is produced by calling serializeToJson on the
     * selected item, passing the object to write.
     */
    private void sendSelected() {

        if (mSelectedItem == null) {
            ErrorHandler.getInstance().showToast("Please select user", Toast.LENGTH_SHORT);
            return;
        }

        Intent data = new Intent();
        data.putExtra("request_type", mRequestType);
        // If serialization throws, the error is logged and this empty string is still returned
        // with RESULT_OK.
        String jSelected = "";

        try {
            if (isRequesters) {
                Requester selected = (Requester) mSelectedItem;
                if (selected.getName().equals("== Me ==")) {
                    Requester me = new Requester(selected.getId(), LocalStorage.getInstance()
                            .getAppState().getUser().getEmail(), LocalStorage.getInstance()
                            .getAppState().getUser().getName(), LocalStorage.getInstance()
                            .getAppState().getUser().getAvatar());
                    me.setId(me.getId());
                    jSelected = selected.serializeToJson(me).toString();

                } else {
                    jSelected = selected.serializeToJson(selected).toString();
                }
            } else {
                Group selected = (Group) mSelectedItem;
                if (selected.getName().equals("== Me ==")) {
                    // A Group built for the user is marked with is_user "true" and takes its id
                    // from the selected entry.
                    Group me = new Group(LocalStorage.getInstance()
                            .getAppState().getUser().getName(), LocalStorage.getInstance()
                            .getAppState().getUser().getEmail());
                    me.setAvatar(LocalStorage.getInstance()
                    .getAppState().getUser().getAvatar());
                    me.setIs_user("true");
                    me.setId(selected.getId());
                    jSelected = selected.serializeToJson(me).toString();
                } else {
                    jSelected = selected.serializeToJson(selected).toString();
                }
            }
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }


        data.putExtra(JSON_SELECTED, jSelected);
        // The custom field name is echoed back only when it is non-empty.
        if (!TextUtils.isEmpty(mCustomFieldName)) {
            data.putExtra("custom_field_name", mCustomFieldName);
        }
        setResult(RESULT_OK, data);
        Utils.closeKeyboard(mContext, mTextSearch);
        finish();
    }


    @Override
    public void onClick(View v) {
        final int clickedId = v.getId();

        if (selectedButton.getId() == clickedId) {
            sendSelected();
        } else if (cancelImg.getId() == clickedId) {
            cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only records the choice; nothing is returned until the action button is pressed.
        mSelectedItem = mAdapter.getItem(position);
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    @Override
    public SwipeRefreshLayout getSwipeLayout() {
        return mSwipeLayout;
    }


    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // The spinner is switched off after 3000 ms whether or not the reload has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(false);
            }
        }, 3000);

        mAdapter.reload();
    }

    @Override
    public View getEmptyView() {
        return null; //No need of it.
    }

    /**
     * On every adapter change it clears isAlreadyQueried; when the adapter is empty it shows the
     * empty text and attaches it to the list as the list's empty view.
     */
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();

            isAlreadyQueried = false;

            if (mAdapter.isEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);
                mListView.setEmptyView(mEmptyView);
            }
        }
    }


}
