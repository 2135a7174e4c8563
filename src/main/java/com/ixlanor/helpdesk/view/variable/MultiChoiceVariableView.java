/*
 * A form field that shows the chosen options of a variable as a tappable text row with a drop-down
 * arrow. Tapping it hands the option list and the last selection to
 * DialogUtils.openMultiChoiceDialog, which reports back through onReturnValue. That callback joins
 * the picked option labels into one string, stores it on the variable and shows it in the row.
 * initUI must run first, because it creates the row and loads the options that onClick passes to
 * the dialog.
 */
package com.ixlanor.helpdesk.view.variable;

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
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.MultiChoiceDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;

import java.util.ArrayList;
import java.util.Arrays;

public class MultiChoiceVariableView extends VariableView implements View.OnClickListener, MultiChoiceDialogCallback {

	/**
	 * Indices into the option array from the last dialog result; it stays null until the dialog
	 * has returned once.
	 */
	private ArrayList<Integer> mSelectedItems;
	private TextView mMultiChoice;
	private String[] mItem;

	public MultiChoiceVariableView(Context ctx, Variable variable, int depth) {
		super(ctx, variable, depth);
	}

	@Override
	public void initUI() {
		mMultiChoice = new TextView(mContext);
		mMultiChoice.setOnClickListener(this);

		mMultiChoice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mMultiChoice.setTypeface(Utils.getFontRegular());
		mMultiChoice.setTextColor(mContext.getResources().getColor(R.color.dialog_title));
		mMultiChoice.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mMultiChoice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down_arrow, 0);
		mMultiChoice.setPadding(0, 24, 0, 24);
		mItem = mVariable.getOptionArray();

		// Sorting happens only when the flag is exactly "1"; a null flag leaves the options in
		// their given order.
		if (mVariable.getSorted() != null && mVariable.getSorted().equals("1")) {
			Arrays.sort(mItem);
		}

		// The title stays hidden while the field is empty, and the hint shows the title instead.
		mTitle.setVisibility(GONE);
		addView(mTitle);
		addView(mMultiChoice);
		addView(mLine);
		addView(mErrorMessage);
		
		mMultiChoice.setHint(getsTitle());
	}

	public UpdateView getUpdateView() {

		return null;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public Variable getVariable() {
		return mVariable;
	}

	@Override
	public void setValue() {
		mVariable.setValue(mMultiChoice.getText().toString());
	}
	
	private void populateValue(String text) {
		mVariable.setValue(text);

		// A null or empty string clears the row and hides the title again.
		if(!TextUtils.isEmpty(text)) {
			mTitle.setVisibility(VISIBLE);
			mMultiChoice.setText(text);
		} else {
			mMultiChoice.setText("");
			mTitle.setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {

		if (mVariable != null) {
			DialogUtils.openMultiChoiceDialog(mContext, mVariable.getName(), Constants.REQUEST_MULTI_CHOICE_VARIABLE, mItem, mSelectedItems, this, false);
		}

	}

	@Override
	public void onReturnValue(Intent intent) {
		
		// A missing "selected_items" extra gives null, which takes the else branch and clears the
		// field.
		mSelectedItems = intent.getIntegerArrayListExtra("selected_items");
		String item = null;
		// Selected indices are looked up in getOptionArray(), not in mItem.
		String[] options = mVariable.getOptionArray();
		
		if ( mSelectedItems != null ) {
			
			// With options {"A","B","C"} and selection [0, 2], item becomes "A" and then "A, C".
			for ( int j : mSelectedItems ) {
				if ( TextUtils.isEmpty(item) ) {
					item = options[j];
				} else {
					item += ", " + options[j];
				}
			}
			// An empty selection leaves item null, so populateValue clears the field.
			populateValue(item);

			// onAccept runs only for mandatory variables, after the new value has been stored.
			if (mVariable.isMandatory()) {
				this.onAccept();
			}
		} else {
			populateValue("");
		}
		
	}

}
