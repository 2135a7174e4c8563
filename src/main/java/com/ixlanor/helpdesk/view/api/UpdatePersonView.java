/*
 * Drives the on-screen feedback for one editable person row. It holds the row's widgets, and on
 * each lifecycle call it records the matching ViewState and toggles the progress bar, error text
 * and separator line. Callers call init first, then onUpdate while a change is in flight, and
 * finish with onAccept or onError; onPending flags a mandatory value that is still missing. The
 * separator carries the colour: the plain separator colour after init and accept, the
 * mandatory-warning colour when pending, and the error colour on error. The getters hand the raw
 * widgets back so callers can fill in the name, image and initials.
 */
package com.ixlanor.helpdesk.view.api;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.utils.RoundedImageView;

public class UpdatePersonView implements UpdateView {


    private LinearLayout layout;
    private TextView title;
    private TextView name;
    private TextView errorTextView;
    private ProgressBar progress;
    private ViewState mViewState;
    private RoundedImageView personImg;
    private View separatorLine;
    private ImageView groupImg;
    private TextView initials;

    /**
     * The state is set to create before any widget is stored, so getViewState returns create from
     * construction until the first lifecycle call. The field argument becomes the view that
     * getName returns.
     */
    public UpdatePersonView(LinearLayout layout, RoundedImageView personImg, TextView title, TextView field, ProgressBar progress, View separatorLine, TextView errorTextView, ImageView groupImg, TextView initials) {
        setViewState(ViewState.create);
        this.layout = layout;
        this.personImg = personImg;
        this.title = title;
        this.name = field;
        this.progress = progress;
        this.separatorLine = separatorLine;
        this.errorTextView = errorTextView;
        this.groupImg = groupImg;
        this.initials = initials;
    }

    @Override
    public ViewState getViewState() {
        return mViewState;
    }

    @Override
    public void setViewState(ViewState viewState) {
        this.mViewState = viewState;
    }

    @Override
    public void init() {
        setViewState(ViewState.init);
        progress.setVisibility(View.GONE);
        separatorLine.setVisibility(View.VISIBLE);
        // init sets the plain colour as well as showing the separator, because pending and error
        // both recolour it and a later init must undo that.
        separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.separator_line));
        errorTextView.setVisibility(View.GONE);
    }

    @Override
    public void onPending(String msg) {
        setViewState(ViewState.pending);
        // The message is shown in the mandatory-warning colour rather than the error colour.
        // Unlike onError, the error view is made visible even when msg is empty.
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(msg);
        errorTextView.setTextColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.warning_mandatory));

        if(separatorLine != null){
            separatorLine.setVisibility(View.VISIBLE);
            separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.warning_mandatory));
        }
    }

    @Override
    public void onUpdate() {
        setViewState(ViewState.update);
        errorTextView.setVisibility(View.GONE);
        // While an update runs, only the progress bar is visible; the error text and the separator
        // are both hidden.
        separatorLine.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccept() {
        setViewState(ViewState.accept);
        // The old message is cleared as well as hidden, so no stale text is left in the view.
        errorTextView.setText("");
        errorTextView.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        separatorLine.setVisibility(View.VISIBLE);
        separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.separator_line));

    }

    @Override
    public void onError(String msg) {
        setViewState(ViewState.error);

        errorTextView.setTextColor(ServiceDeskApplication.getInstance()
                .getApplicationContext().getResources()
                .getColor(R.color.error_message));

        // TextUtils.isEmpty treats null and "" alike. onError(null) therefore hides the message
        // but still paints the separator in the error colour below.
        if (!TextUtils.isEmpty(msg)) {

            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(msg);
        } else {
            errorTextView.setVisibility(View.GONE);

        }

        progress.setVisibility(View.GONE);

        separatorLine.setVisibility(View.VISIBLE);

        separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance()
                .getApplicationContext().getResources()
                .getColor(R.color.error_message));

    }


    public TextView getName() {
        return name;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public ProgressBar getProgress() {
        return progress;
    }


    public TextView getTitle() {
        return title;
    }


    public TextView getErrorView() {
        return errorTextView;
    }


    public RoundedImageView getImage() {
        return personImg;
    }

    public View getSeparatorLine() {
        return separatorLine;
    }

    public ImageView getGroupImg() {
        return groupImg;
    }

    public TextView getInitials() {
        return initials;
    }



    /**
     * Pushes a field's new value as a string. The custom field views in this package send "1" or
     * "0" for a check box and a medium-formatted date for a date field.
     */
    public interface CustomFieldUpdater {
        void update(String newValue);
    }
}
