/*
 * Shows a free-text field as a tappable text line that opens a full-screen text area instead of
 * editing in place. A tap starts TextAreaActivity for a result through the host activity, passing
 * the field name and the current value. The reply goes to that activity under REQUEST_TEXT_AREA,
 * and populateValue can then put the edited text back into the view and the Variable.
 */
package com.ixlanor.helpdesk.view.variable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Variable;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.TextAreaActivity;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;

/**
 * Definition of the view responsible to show a free text item.
 */
public class EditTextVariableView extends VariableView implements View.OnClickListener {
    private TextView mFreeText;
    /**
     * Host activity that launches the editor and receives its result; this view does not receive
     * the reply itself.
     */
    private final Activity mActivity;

    /**
     * View constructor
     * @param mContext context
     * @param activity activity that receives the text area result
     * @param var an item from the service response
     * @param index Object index.
     */
    public EditTextVariableView(Context mContext, Activity activity, Variable var, int index) {
        super(mContext, var, index);
        mActivity = activity;
    }

    @Override
    public void setValue() {
        // Saves what is shown, which matches the Variable after populateValue.
        mVariable.setValue(mFreeText.getText().toString());
    }

    /**
     * Writes the value into the Variable first, then mirrors it in the view; empty or null text
     * clears the line and hides the floating title so the hint shows again.
     */
    public void populateValue(String value) {
        mVariable.setValue(value);
        if (!TextUtils.isEmpty(value)) {
            mTitle.setVisibility(View.VISIBLE);
            mFreeText.setText(value);
        }
        else {
            mFreeText.setText("");
            mTitle.setVisibility(GONE);
        }
    }

    @Override
    public void initUI() {
        mFreeText = new TextView(mContext);
        mFreeText.setOnClickListener(this);
        mFreeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mFreeText.setTypeface(Utils.getFontRegular());
        mFreeText.setTextColor(mContext.getResources().getColor(R.color.dialog_title));
        mFreeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mFreeText.setPadding(0,24,0,24);
        // The title starts hidden and stays hidden until populateValue receives non-empty text.
        mTitle.setVisibility(GONE);
        addView(mTitle);
        addView(mFreeText);
        // Only editable views get the underline and the error text.
        if (mVariable != null) {
            addView(mLine);
            addView(mErrorMessage);
            mFreeText.setHint(getsTitle());
        }
        else if (mRequestVariable != null){
            mFreeText.setHint(mRequestVariable.getName());
        }
    }


    /**
     * Opens the text area editor with the field name and current value. The reply comes back under
     * REQUEST_TEXT_AREA.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(mContext, TextAreaActivity.class);
        intent.putExtra("custom_field_name", getVariable().getName());
        intent.putExtra("text_area", getVariable().getValue());
        mActivity.startActivityForResult(intent, Constants.REQUEST_TEXT_AREA);
        // Replaces the default transition with a slide-up animation for the editor.
        mActivity.overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

	@Override
	public UpdateView getUpdateView() {
		return null;
	}

	@Override
	public View getView() {
		return this;
	}
}
