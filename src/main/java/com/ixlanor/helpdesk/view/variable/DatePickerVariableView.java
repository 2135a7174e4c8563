/*
 * Shows a date field as a tappable text line with a drop-down arrow, and its hint is the field
 * name until a date is set. In editable mode a tap opens ShowDateDialog seeded with the current
 * text. The dialog answers through setDate, which formats the date, writes it into the text,
 * validates mandatory fields and copies the text into the Variable. A text watcher shows the
 * floating title only while the text is non-empty.
 */
package com.ixlanor.helpdesk.view.variable;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.RequestVariable;
import com.ixlanor.helpdesk.model.Variable;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;
import com.ixlanor.helpdesk.view.dialog.ShowDateDialog;

import java.util.Date;

/**
 * Definition of the view responsible to show a DatePicker item.
 */
public class DatePickerVariableView extends VariableView implements View.OnClickListener, DateDialogCallback {
    private static final String TAG = "DatePickerVariableView";
    /**
     * Holds the displayed date in medium format, and its text is also the value that setValue
     * saves.
     */
    private TextView mDate;
    private UpdateFieldView mUpdateFieldView;

    /**
     * View constructor
     * @param mContext context
     * @param var an item from the service response
     * @param index Object index.
     */
    public DatePickerVariableView(Context mContext, Variable var, int index) {
        // Editable form backed by a Variable.
        super(mContext, var, index);
    }

    /**
     * View constructor
     * @param mContext context
     * @param var an item from the service response
     * @param index Object index.
     */
    public DatePickerVariableView(Context mContext, RequestVariable var, int index) {
        // Read-only form; taps are ignored because onClick requires a Variable.
        super(mContext, var, index);
    }

    @Override
    public void initUI() {
        mDate = new TextView(mContext);
        mDate.setOnClickListener(this);
        mDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mDate.setTypeface(Utils.getFontRegular());
        mDate.setTextColor(mContext.getResources().getColor(R.color.dialog_title));
        mDate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down_arrow, 0);
        mDate.setPadding(0, 24, 0, 24);
        addView(mTitle);
        addView(mDate);
        // Only the editable form gets the underline; both forms add the error message below.
        if (mVariable != null) {
            addView(mLine);
            mDate.setHint(getsTitle());
        }
        else if (mRequestVariable != null){
            mDate.setHint(mRequestVariable.getName());
        }
        addView(mErrorMessage);
        // The title starts hidden because the text is empty, and the watcher below shows it once a
        // date is set.
        mTitle.setVisibility(GONE);

        mDate.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including the one made by setDate, so the title
                // follows whether a date is present.
                if (s.length() > 0) {
                    mTitle.setVisibility(VISIBLE);
                }
                else {
                    mTitle.setVisibility(GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    @Override
    public void onClick(View v) {
        // Read-only views fall through and do nothing.
        if (v.equals(mDate) && mVariable != null) {
            // The current text is parsed back into a date so the dialog opens on the chosen day;
            // this view is passed as the callback that receives setDate.
            ShowDateDialog dateDialog = new ShowDateDialog(mContext, DateUtils.getFixedDate(mDate.getText().toString()),
                    this, null, false);
            dateDialog.show();
        }
    }

    @Override
    public void setValue() {
        // Stores the displayed string rather than a Date, so the saved value uses the medium
        // format.
        mVariable.setValue(mDate.getText().toString());
    }

	@Override
	public UpdateView getUpdateView() {
		return mUpdateFieldView;
	}

    @Override
    public void setDate(Date date, Object obj) {
        // setText here fires the watcher, so the title appears before validation runs.
        String dateString = DateUtils.getMediumFormattedDate(date);
        mDate.setText(dateString);
        // Only mandatory fields call onAccept; setValue then saves the text in both cases.
        if (mVariable.isMandatory()) {
            onAccept();
        }
        setValue();
    }

	@Override
	public View getView() {
		return this;
	}
}
