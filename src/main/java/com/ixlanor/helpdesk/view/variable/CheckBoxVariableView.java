/*
 * Shows a yes/no field as a single checkbox labelled with the field title. initUI reads the
 * starting state from the editable Variable, or from the read-only RequestVariable when there is
 * no Variable. setValue writes the state back to the Variable as "1" or "0".
 */
package com.ixlanor.helpdesk.view.variable;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.Variable;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;

/**
 * Definition of the view responsible to show a CheckBox item.
 */
public class CheckBoxVariableView extends VariableView {

    private CheckBox mChkBox;
    /**
     * Stored encoding of a checked box; only this exact string counts as checked.
     */
    private static final String TRUE = "1";
    private static final String FALSE = "0";

    /**
     * View constructor
     * @param mContext context
     * @param var an item from the service response
     * @param index Object index.
     */
    public CheckBoxVariableView(Context mContext, Variable var, int index) {
        super(mContext, var, index);
    }

    @Override
    public void initUI() {
        // A horizontal row wraps the checkbox so that a 24-pixel bottom margin separates it from
        // the next field.
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsList.setMargins(0, 0, 0, 24);
        linearLayout.setLayoutParams(paramsList);
        mChkBox = new CheckBox(mContext);
        mChkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        boolean selectedValue = false;
        if (mVariable != null) {
            // Example: a value of "1" checks the box, while null, "0" or "true" leave it
            // unchecked.
            selectedValue = (mVariable.getValue() != null && mVariable.getValue().equals(TRUE));
        }
        else if (mRequestVariable != null) {
            selectedValue = mRequestVariable.getValue() != null && mRequestVariable.getValue().equals(TRUE);
        }
        mChkBox.setChecked(selectedValue);
        mChkBox.setText(getsTitle());
        mChkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mChkBox.setTypeface(Utils.getFontRegular());
        mChkBox.setTextColor(mContext.getResources().getColor(R.color.dialog_title));
        // 32 pixels of left padding space the label away from the box.
        mChkBox.setPadding(32,0,0,0);
        linearLayout.addView(mChkBox);
        addView(linearLayout);
    }

    @Override
    public void setValue() {
        // 0: False
        // 1: True
        String result = "0";
        if (mChkBox.isChecked()) {
            result = "1";
        }
        // Writes into the Variable, so this view must have been built with a non-null one.
        mVariable.setValue(result);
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
