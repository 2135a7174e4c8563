/*
 * Field view with an editable text input kept in its own field. The base text field is null, so
 * getField returns null and getEditField is the accessor to use.
 */
package com.ixlanor.helpdesk.view.api;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateEditView extends UpdateFieldView{

    private EditText textField;

    public UpdateEditView(LinearLayout layout, TextView title, EditText textField, ProgressBar progress, View separatorLine, TextView errorTextView){
        super(layout, title, null, progress, separatorLine, errorTextView);
        this.textField = textField;
    }

    public EditText getEditField(){
        return textField;
    }

}
