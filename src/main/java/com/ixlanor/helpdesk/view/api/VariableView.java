/*
 * Base layout for one request-variable row. A constructor builds the shared pieces (title text, a
 * one-line separator, and in the Variable case an error message), then hands off to the subclass's
 * initUI to lay them out. Subclasses supply getView, getUpdateView and setValue. init forwards to
 * the update view, while onAccept and onError change mErrorMessage and mLine directly. One
 * constructor wraps a RequestVariable; the other wraps a Variable, also stamps the row index on it
 * and marks mandatory titles. Every lifecycle call records its ViewState first.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.model.RequestVariable;
import com.ixlanor.helpdesk.model.Variable;
import com.ixlanor.helpdesk.utils.Utils;

public abstract class VariableView extends LinearLayout implements UpdateView {
    protected final View mLine;
    protected Variable mVariable;
    protected TextView mTitle;
    protected RequestVariable mRequestVariable;
    private String sTitle;
    protected int mIndex;
    protected Context mContext;
    private ViewState mViewState;

    protected TextView mErrorMessage;

    /**
     * Here the title comes from the RequestVariable's name alone, with no required marker added.
     */
    public VariableView(Context context, RequestVariable rVariable, int index) {
        super(context);
        setViewState(ViewState.create);

        mContext = context;
        mRequestVariable = rVariable;
        mIndex = index;

        setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(mContext);
        sTitle = this.mRequestVariable.getName();
        mTitle.setText(sTitle);
        mTitle.setTypeface(Utils.getFontRegular());
        mTitle.setTextColor(mContext.getResources().getColor(R.color.field_hint));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The padding and the 48/24 margins below are raw pixel values. Only the separator height
        // goes through Utils.convertDpToPx.
        mTitle.setPadding(0, 0, 0, 24);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(48, 24, 48, 24);
        setLayoutParams(params);

        // The separator is inflated with a null parent, so it is not attached here. The params set
        // next give it full width and the converted 1-unit height.
        mLine = LayoutInflater.from(context).inflate(R.layout.separator_line, null, false);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPx(1));
        mLine.setLayoutParams(layoutParams);

        // initUI runs last so the subclass sees mTitle, mLine and the other base fields already
        // set. The subclass's own field initializers have not run yet at this point, because Java
        // runs them only after this constructor returns.
        initUI();
    }

    public VariableView(Context context, Variable variable, int index) {
        super(context);
        setViewState(ViewState.create);

        mContext = context;
        mVariable = variable;
        mIndex = index;
        // The index is written back onto the Variable as well as kept in mIndex.
        mVariable.setIndex(index);

        setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(mContext);
        sTitle = this.mVariable.getName();
        if (mVariable.isMandatory()) {
            // Mandatory variables get the required_field string appended after a space. For
            // example, a name "Priority" becomes "Priority " followed by that string.
            sTitle += " " + mContext.getString(R.string.required_field);
        }
        mTitle.setText(sTitle);
        mTitle.setTypeface(Utils.getFontRegular());
        mTitle.setTextColor(mContext.getResources().getColor(R.color.field_hint));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTitle.setPadding(0, 0, 0, 24);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(48, 24, 48, 24);
        setLayoutParams(params);

        mLine = LayoutInflater.from(context).inflate(R.layout.separator_line, null, false);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPx(1));
        mLine.setLayoutParams(layoutParams);

        mErrorMessage = new TextView(mContext);
        mErrorMessage.setTextColor(mContext.getResources().getColor(R.color.error_message));
        mErrorMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mErrorMessage.setPadding(48, 0, 48, 0);
        // The error text starts hidden and is capped at two lines; onError shows it only for a
        // non-empty message.
        mErrorMessage.setMaxLines(2);
        mErrorMessage.setVisibility(GONE);

        initUI();
    }

    public String getsTitle() {
        return sTitle;
    }



    public Variable getVariable() {
        return mVariable;
    }

    public RequestVariable getRequestVariable() {
        return mRequestVariable;
    }

    public abstract View getView();

    public abstract void initUI();

    public abstract UpdateView getUpdateView();

    public abstract void setValue();

    @Override
    public void init() {
        setViewState(ViewState.init);
        // init records its own state and then resets the subclass's update view. onUpdate,
        // onAccept, onError and onPending do not forward to the update view.
        getUpdateView().init();
    }

    @Override
    public void onUpdate() {
        setViewState(ViewState.update);
    }

    @Override
    public void onAccept() {
        setViewState(ViewState.accept);
        mErrorMessage.setVisibility(View.GONE);
        // On accept the separator keeps its current visibility but goes back to the plain
        // separator colour.
        mLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.separator_line));
    }

    @Override
    public void onError(String msg) {
        setViewState(ViewState.error);

        // A null or empty msg hides the message, yet the separator is still made visible and
        // coloured as an error.
        if (!TextUtils.isEmpty(msg)) {
            mErrorMessage.setVisibility(VISIBLE);
            mErrorMessage.setText(msg);
        } else {
            mErrorMessage.setVisibility(View.GONE);
        }

        mLine.setVisibility(VISIBLE);

        mLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.error_message));

    }

    @Override
    public void onPending(String msg) {
        setViewState(ViewState.pending);
    }


    @Override
    public ViewState getViewState() {
        return mViewState;
    }

    @Override
    public void setViewState(ViewState viewState) {
        this.mViewState = viewState;
    }


}
