/*
 * Field view for a date and a time shown in two text views. The date view becomes the base text
 * field returned by getField, and the time view is kept here. The two extra separator lines are
 * only stored and returned: the inherited state methods recolor and show or hide just the base
 * separatorLine, so they leave these two untouched.
 */
package com.ixlanor.helpdesk.view.api;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateDateTimeView extends UpdateFieldView{
    private TextView textTimeField;
    private final View dateSeparatorLine;
    private final View timeSeparatorLine;

    public UpdateDateTimeView(LinearLayout layout, TextView title, TextView textField, TextView textTimeField,
                              ProgressBar progress,View separatorLine, TextView errorTextView, View dateSeparatorLine, View timeSeparatorLine){
        super(layout, title, textField, progress, separatorLine, errorTextView);
        this.textTimeField = textTimeField;
        this.dateSeparatorLine = dateSeparatorLine;
        this.timeSeparatorLine = timeSeparatorLine;
    }

    public TextView getTextTimeField(){
        return textTimeField;
    }

    public View getDateSeparatorLine(){
        return dateSeparatorLine;
    }

    public View getTimeSeparatorLine(){
        return timeSeparatorLine;
    }

}
