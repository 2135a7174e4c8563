/*
 * Tracks the update state of one form field and mirrors it onto the field's widgets. Subclasses
 * pass null for widgets they lack, and the state methods skip a null progress bar or separator
 * line. Nothing enforces an order between the state methods. Each one records the new ViewState
 * first and then sets visibility and colors of the progress bar, separator and message text.
 * Colors come from the resources of the ServiceDeskApplication instance's context.
 */
package com.ixlanor.helpdesk.view.api;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;

public class UpdateFieldView implements UpdateView{

    /**
     * Starts as idle, but the constructor overwrites it with create, so a new instance reports
     * create until a state method runs.
     */
    private UpdateView.ViewState mViewState = ViewState.idle;

    protected TextView title;
    protected TextView textField;
    protected LinearLayout layout;
    protected ProgressBar progress;
    protected View separatorLine;
    protected TextView errorTextView;


    public UpdateFieldView(LinearLayout layout, TextView title, TextView textField, ProgressBar progress, View separatorLine, TextView errorTextView){
        setViewState(UpdateView.ViewState.create);
        this.layout = layout;
        this.title = title;
        this.textField = textField;
        this.progress = progress;
        this.separatorLine = separatorLine;
        this.errorTextView = errorTextView;
    }

    public UpdateView.ViewState getViewState() {
        return mViewState;
    }

    public void setViewState(ViewState viewState) {
        mViewState = viewState;
    }

    /**
     * Resets to the resting look: no spinner, no message, and the separator shown in its normal
     * color.
     */
    @Override
    public void init() {
        setViewState(UpdateView.ViewState.init);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (separatorLine != null) {
            separatorLine.setVisibility(View.VISIBLE);
            separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources()
                    .getColor(R.color.separator_line));
        }
        if(errorTextView != null) {
            errorTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the message in the warning_mandatory color and tints the separator the same way. It
     * writes to errorTextView without a null check, so that view must be set.
     */
    @Override
    public void onPending(String message) {
        setViewState(UpdateView.ViewState.pending);
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(message);
        errorTextView.setTextColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.warning_mandatory));
        if (separatorLine != null) {
            separatorLine.setVisibility(View.VISIBLE);
            separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.warning_mandatory));
        }
    }

    /**
     * Marks a change in flight by hiding the message and separator and showing the progress bar in
     * their place.
     */
    @Override
    public void onUpdate() {
        setViewState(UpdateView.ViewState.update);
        if(errorTextView != null) {
            errorTextView.setVisibility(View.GONE);
        }
        if(separatorLine != null) {
            separatorLine.setVisibility(View.GONE);
        }
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the message text as well as hiding it, hides the spinner shown by onUpdate, and
     * restores the separator's normal color.
     */
    @Override
    public void onAccept() {
        setViewState(UpdateView.ViewState.accept);
        if(errorTextView != null) {
            errorTextView.setText("");
            errorTextView.setVisibility(View.GONE);
        }
        if(progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (separatorLine != null) {
            separatorLine.setVisibility(View.VISIBLE);
            separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources()
                    .getColor(R.color.separator_line));
        }
    }

    /**
     * An empty or null message hides the text, but the separator is still tinted error_message, so
     * the field looks failed without text. errorTextView is used before any check and must be
     * non-null.
     */
    @Override
    public void onError(String errorMessage) {
        setViewState(UpdateView.ViewState.error);
        errorTextView.setTextColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.error_message));
        if (!TextUtils.isEmpty(errorMessage)) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorMessage);
        } else {
            errorTextView.setVisibility(View.GONE);
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if(separatorLine != null) {
            separatorLine.setVisibility(View.VISIBLE);
            separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.error_message));
        }
    }

    /**
     * Returns null for subclasses that pass null here and keep their own input widget.
     */
    public TextView getField(){
        return textField;
    }

    public LinearLayout getLayout(){
        return layout;
    }

    public ProgressBar getProgress(){
        return progress;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getErrorTextView(){
        return errorTextView;
    }

    public View getSeparatorLine() {
        return separatorLine;
    }
}
