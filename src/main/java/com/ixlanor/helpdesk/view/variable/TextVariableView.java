/*
 * Shows a request variable's stored value as read-only text under its title. Checkbox-type
 * variables are shown as "Yes" or "No", and any other type shows its raw value. setValue does
 * nothing, so this view never writes back to a variable.
 */
package com.ixlanor.helpdesk.view.variable;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.RequestVariable;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;

public class TextVariableView extends VariableView {

	private TextView mText;

	public TextVariableView(Context context, RequestVariable variable, int depth) {
		super(context, variable, depth);

	}

	@Override
	public void initUI() {
		
		mText = new TextView(mContext);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mText.setTypeface(Utils.getFontRegular());
		mText.setTextColor(mContext.getResources().getColor(R.color.dialog_title));
		// Adds 7dp of extra spacing between lines and keeps a line-height multiplier of 1.
		mText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				7, getResources().getDisplayMetrics()), 1);
		
		// setBackground exists only from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mText.setBackground(null);
		} else {
			mText.setBackgroundDrawable(null);
		}

		// Without a request variable the text stays blank.
		if ( mRequestVariable != null ) {

			String value = "";

			// The raw type string goes through Utils.fixKind before it is mapped to a
			// VariableType.
			Constants.VariableType options = Constants.VariableType.getVariableType(Utils.fixKind(mRequestVariable.getType()));

			if (options == Constants.VariableType.CheckBox) {

				// Only the exact string "1" shows "Yes"; any other value, including null, shows
				// "No".
				if ("1".equals(mRequestVariable.getValue())) {
					value = "Yes";
				} else {
					value = "No";
				}

			} else if (mRequestVariable.getValue() != null) {

				value = mRequestVariable.getValue();

			}

			mText.setText(value);
		}

		addView(mTitle);
		addView(mText);
	}
	
	public UpdateView getUpdateView() {
		return null;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setValue() {}

}
