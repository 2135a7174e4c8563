/*
 * Field view whose input is a recipient chip editor kept in its own field. It passes null as the
 * base text field, so getField returns null and getCcTextField is the accessor to use, while the
 * inherited state methods still drive its progress bar, separator and message.
 */
package com.ixlanor.helpdesk.view.api;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.ex.chips.GroupRecipientEditTextView;

public class UpdateCCView extends UpdateFieldView{

    private GroupRecipientEditTextView ccTextField;

    public UpdateCCView(LinearLayout layout, TextView title, GroupRecipientEditTextView ccTextField, ProgressBar progress,View separatorLine,TextView errorTextView){
        super(layout,title, null, progress, separatorLine, errorTextView);
        this.ccTextField = ccTextField;
    }

    public GroupRecipientEditTextView getCcTextField(){
        return ccTextField;
    }

}
