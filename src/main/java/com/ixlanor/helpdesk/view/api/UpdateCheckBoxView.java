/*
 * Field view for a checkbox. It gives the base class null for both title and text field, so
 * getTitle and getField return null. The inherited state methods still drive its progress bar,
 * separator line and message.
 */
package com.ixlanor.helpdesk.view.api;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateCheckBoxView extends UpdateFieldView{

    private CheckBox checkBoxField;

    public UpdateCheckBoxView(LinearLayout layout, CheckBox textField, ProgressBar progress,View separatorLine,TextView errorTextView){
        super(layout, null, null, progress, separatorLine, errorTextView);
        this.checkBoxField = textField;
    }

    public CheckBox getCheckBoxField(){
        return checkBoxField;
    }

}
