/*
 * A generic text-entry screen set up from extras: title, action button text, initial text,
 * request_type, custom_field_name and clear_deep_link. Save returns the text with the same
 * request_type and field name under RESULT_OK; cancel returns RESULT_CANCELED. Focus and the soft
 * keyboard are applied 500 ms after creation through a Handler. onDestroy removes that pending
 * callback and, when clear_deep_link was set, stores the "apply" external mode state.
 */
package com.ixlanor.helpdesk.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;

public class TextAreaActivity extends AppCompatActivity implements
        View.OnClickListener {

    private static final String TAG = "TextAreaActivity";

    private EditText mTextArea;
    private ImageView mCancelImg;
    private Button mSaveButton;
    private Handler mHandler;
    /**
     * Stays 0 when no extras arrive; bundle.getInt also returns 0 for a missing key.
     */
    private int mRequestType = 0;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setTextFocus();
        }
    };

    private String mCustomFieldName;
    private boolean mClearDeepLink = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textarea);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An empty title clears the toolbar's default title, so only the layout's own title view
        // shows text.
        setTitle("");

        mTextArea = (EditText) findViewById(R.id.textArea);
        mTextArea.setTypeface(Utils.getFontRegular());
        mCancelImg = (ImageView) findViewById(R.id.imgCancel);
        mCancelImg.setOnClickListener(this);
        mSaveButton = (Button) findViewById(R.id.actionButton);
        mSaveButton.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String title = bundle.getString("title");
            if (!TextUtils.isEmpty(title)) {
                TextView titleTv = (TextView) findViewById(R.id.title);
                titleTv.setText(title);
            }

            String actionButtonTitle = bundle.getString("action_title");
            if (!TextUtils.isEmpty(actionButtonTitle)) {
                // This is the same actionButton view already held in mSaveButton.
                Button button = (Button) findViewById(R.id.actionButton);
                button.setText(actionButtonTitle);
            }

            mRequestType = bundle.getInt("request_type");
            mClearDeepLink = bundle.getBoolean("clear_deep_link", false);
            String text = bundle.getString("text_area");
            // A missing "text_area" extra sets null, which leaves the field empty.
            mTextArea.setText(text);

            mCustomFieldName = bundle.getString("custom_field_name");
        }

        mHandler = new Handler();
        // Focus is delayed half a second instead of being requested at once in onCreate.
        mHandler.postDelayed(mRunnable, 500);
    }

    private void cancel() {
        setResult(RESULT_CANCELED, null);
        close();
    }

    private void save() {
        String text = mTextArea.getText().toString();

        // a feedback comment must not be empty
        if (mRequestType == Constants.REQUEST_FEEDBACK && TextUtils.isEmpty(text)) {

            new MessageDialog(this, getString(R.string.error_title),
                    getResources().getString(R.string.message_feedback_empty_message)).show();

        } else {
            Intent intent = new Intent();
            intent.putExtra("text_area", text);
            intent.putExtra("request_type", mRequestType);
            // The field name is echoed only when one was given, so callers get back the identifier
            // they passed in.
            if (!TextUtils.isEmpty(mCustomFieldName)) intent.putExtra("custom_field_name",
                    mCustomFieldName);

            // Empty text is accepted here for every request type except REQUEST_FEEDBACK.
            setResult(RESULT_OK, intent);
            close();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (mSaveButton.getId() == id) save();
        else if (mCancelImg.getId() == id) cancel();
    }

    @Override
    public void onBackPressed() {
        // Back closes without calling setResult itself.
        close();
    }

    private void close() {
        // The keyboard is closed before finish, while mTextArea is still attached.
        Utils.closeKeyboard(this, mTextArea);
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    private void setTextFocus() {
        // Making the field focusable in touch mode first lets requestFocus succeed, so the
        // keyboard opens on it.
        mTextArea.setFocusableInTouchMode(true);
        mTextArea.setFocusable(true);
        mTextArea.requestFocus();
        Utils.openKeyboard(this, mTextArea);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the delayed focus runnable in case the screen closes within 500 ms.
        mHandler.removeCallbacks(mRunnable);
        // Stores the enum constant's name, "apply", as the "external_mode_state" preference.
        if(mClearDeepLink)
            PreferencesManager.getInstance().setPrefString("external_mode_state",
                Constants.ExternalModeState.apply.name());
    }
}
