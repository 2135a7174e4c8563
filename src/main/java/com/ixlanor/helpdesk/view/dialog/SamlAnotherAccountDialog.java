/*
 * Asks for an email address in a text field and checks it with ValidationUtils. A valid address
 * goes to a SingleChoiceDialogCallback as an Intent under EMAIL, and the dialog then dismisses. An
 * invalid entry shows an error toast and leaves the dialog open for another try. Cancel dismisses
 * without calling the callback.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.utils.ValidationUtils;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;

public class SamlAnotherAccountDialog extends AppCompatDialog implements View.OnClickListener {

    private static final String TAG = SamlAnotherAccountDialog.class.getSimpleName();

    /**
     * Has the same value as SamlAccountChoiceDialog.EMAIL, the key that dialog reads from its
     * other-account answer.
     */
    public static final String EMAIL = "email";

    private Button okButton;
    private Button cancelButton;
    private EditText emailField;

    private Context mContext;
    private SingleChoiceDialogCallback mCallback;

    public SamlAnotherAccountDialog(Context context, SingleChoiceDialogCallback callback) {
        super(context, R.style.DialogCompactNoBackground);
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceStated) {
        super.onCreate(savedInstanceStated);

        setContentView(R.layout.dialog_saml_another_account);

        emailField = (EditText) findViewById(R.id.emailField);

        TextView title = (TextView) findViewById(R.id.dialogTitle);
        title.setTypeface(Utils.getFontSemibold());

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        okButton.setTypeface(Utils.getFontSemibold());

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(Utils.getFontSemibold());

        // Focus and keyboard are requested 500 ms after onCreate; a Handler built here posts to
        // this thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setEmailFocus();
            }
        }, 500);
    }


    private void setEmailFocus() {
        // The field is made focusable in touch mode before requestFocus, which has no effect on a
        // view that cannot take focus.
        emailField.setFocusableInTouchMode(true);
        emailField.setFocusable(true);
        emailField.requestFocus();
        // Opens the soft keyboard on the field that now holds focus.
        Utils.openKeyboard(mContext, emailField);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (okButton.getId() == id) {
            ok();
        } else if (cancelButton.getId() == id) {
            this.dismiss();
        }
    }

    private boolean validateEmail() {
         // Validates the field's current text each time OK is tapped; nothing is checked while
         // typing.
         return ValidationUtils.isValidEmail(emailField.getText());
    }

    private void ok() {
        if(validateEmail()) {
            Intent returnIntent = new Intent();
            // The text is stored as a plain String copy of what the field held when OK was tapped.
            returnIntent.putExtra(EMAIL,emailField.getText().toString());

            mCallback.onReturnValue(returnIntent);
            this.dismiss();
        } else {
            // The dialog stays open and keeps the text, so the user can correct it.
            ErrorHandler.getInstance().showToast(mContext.getString(R.string.error_message_email));
        }
    }

}
