/*
 * Shows a single-choice field as a tappable text line with a drop-down arrow. initUI takes the
 * options from the Variable, or from the RequestVariable in read-only mode. In editable mode a tap
 * opens a single-choice dialog that preselects the option matching the current value. The dialog
 * replies through onReturnValue with an index into mList, and populateValue turns that index into
 * the shown text and the stored value, showing the floating title only for a non-empty choice.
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
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;

/**
 * Definition of the view responsible to show a DropDown item.
 */
public class DropDownVariableView extends VariableView implements View.OnClickListener, SingleChoiceDialogCallback {
    private TextView mDropDown;
    /**
     * Options shown by the dialog; the indices it returns refer to this array.
     */
    private String[] mList;

    /**
     * View constructor
     * @param mContext context
     * @param var an item from the service response
     * @param index Object index.
     */
    public DropDownVariableView(Context mContext, Variable var, int index) {
        super(mContext, var, index);
    }

    @Override
    public void initUI() {
        mDropDown = new TextView(mContext);
        mDropDown.setOnClickListener(this);
        mDropDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mDropDown.setTypeface(Utils.getFontRegular());
        mDropDown.setTextColor(mContext.getResources().getColor(R.color.dialog_title));
        mDropDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mDropDown.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down_arrow, 0);
        mDropDown.setPadding(0,24,0,24);
        // The title stays hidden until a value is shown, and populateValue toggles it.
        mTitle.setVisibility(GONE);
        addView(mTitle);
        addView(mDropDown);
        if (mVariable != null) {
            addView(mLine);
            mList = mVariable.getOptionArray();
            addView(mErrorMessage);
            mDropDown.setHint(getsTitle());
        }
        else if (mRequestVariable != null){
            mList = mRequestVariable.getList();
            mDropDown.setHint(mRequestVariable.getName());
        }
    }

    @Override
    public void setValue() {
        if (mVariable != null) {
            mVariable.setValue(mDropDown.getText().toString());
        }
    }

    /**
     * Keeps the text, the stored value and the title in step; an empty or null value clears the
     * text and hides the title.
     */
    private void populateValue(String value) {
        if (mVariable != null) {
            mVariable.setValue(value);
        }
        if (!TextUtils.isEmpty(value)) {
            mTitle.setVisibility(View.VISIBLE);
            mDropDown.setText(value);
        }
        else {
            mDropDown.setText("");
            mTitle.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int selected = -1;
        if (mVariable != null){
            // The current value is mapped back to its option index and passed to the dialog as the
            // checked item.
            selected = mVariable.getSelectedOptionIndex(mVariable.getValue());
            DialogUtils.openSingleChoiceDialog(mContext, mVariable.getName(), Constants.REQUEST_CUSTOM_FIELD_DIALOG, selected, mList,
                    true, this, false);
        }
    }

    @Override
    public void onReturnValue(Intent returnIntent) {
        // A missing extra yields -1, which is treated as no choice. Example: index 2 with mList
        // {"Low","Medium","High"} gives "High", while -1 gives "" and clears the field.
        int selectedItem = returnIntent.getIntExtra("selected_item", -1);
        String selectedItemName = "";
        if (selectedItem >= 0) {
            // The index must lie within mList, since the dialog was given the same array.
            selectedItemName = mList[selectedItem];
        }
        populateValue(selectedItemName);
        // Requires an editable Variable; mandatory fields are re-validated after any choice,
        // including an empty one.
        if (mVariable.isMandatory()) {
            onAccept();
        }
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
