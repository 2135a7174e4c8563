/*
 * Shows a titled, non-cancelable message dialog whose single OK button is the only way to dismiss
 * it.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;

public class MessageDialog extends AppCompatDialog implements View.OnClickListener {

    private static final String TAG = "MessageDialog";

    private final String mTitle;
    private String mMessage;
    private TextView mLabelView;

    public MessageDialog(Context context, String title, String message) {
        super(context, R.style.DialogCompact);
        // Back presses and outside touches do not close the dialog, so only the OK button in
        // onClick does.
        setCancelable(false);
        mTitle = title;
        mMessage = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(mTitle);
        setContentView(R.layout.dialog_message);

        mLabelView = (TextView) findViewById(R.id.label);
        mLabelView.setText(mMessage);

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        dismiss();
    }
}
