/*
 * Base layout for a custom field. It keeps the field value, the updater that receives edits and
 * the composed title. Each UpdateView lifecycle call becomes two steps: record this view's own
 * ViewState, then forward to the subclass's update view. Subclasses supply that update view and
 * populateValue, which setValue reaches after turning the value into a string.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.listener.UpdateValue;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;

public abstract class CustomFieldView extends LinearLayout implements UpdateValue, UpdateView {
    private static final String TAG = "CustomFieldView";

    private String mTitle;
    protected Context mContext;
    private UpdatePersonView.CustomFieldUpdater mUpdater;
    private CustomFieldValue mField;
    /**
     * This starts at idle, but the constructor moves it to create straight away, so a constructed
     * view reports create until init or another lifecycle call changes it.
     */
    private UpdateView.ViewState mViewState = UpdateView.ViewState.idle;

    public CustomFieldView(Context context, CustomFieldValue field, UpdatePersonView.CustomFieldUpdater updater) {
        super(context);
        mContext = context;
        setViewState(UpdateView.ViewState.create);
        mUpdater = updater;
        mField = field;

        // The title is the field name, plus a space and the required_field string when the field
        // is mandatory. It is computed once here, so a later setField does not change it.
        mTitle = getField().getName();
        if(getField().isMandatory()){
            mTitle += " " + getContext().getString(R.string.required_field);
        }

    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void setValue(Object value) {
        // Null becomes "" and anything else goes through toString, so on this path populateValue
        // always gets a non-null string.
        this.populateValue(value != null ? value.toString() : "");
    }

    @Override
    public void init() {
        setViewState(UpdateView.ViewState.init);
        getUpdateView().init();
    }

    @Override
    public void onUpdate() {
        setViewState(UpdateView.ViewState.update);
        // The state is recorded before forwarding, so getViewState already reads update while the
        // wrapped view reacts.
        getUpdateView().onUpdate();
    }

    @Override
    public void onAccept() {
        setViewState(UpdateView.ViewState.accept);
        getUpdateView().onAccept();
    }

    @Override
    public void onError(String msg) {
        setViewState(UpdateView.ViewState.error);
        getUpdateView().onError(msg);
    }

    public abstract UpdateView getUpdateView();

    public CustomFieldValue getField() {
        return mField;
    }

    public void setField(CustomFieldValue mField) {
        this.mField = mField;
    }

    public UpdatePersonView.CustomFieldUpdater getUpdater() {
        return mUpdater;
    }

    @Override
    public void onPending(String msg) {
        setViewState(UpdateView.ViewState.pending);
        getUpdateView().onPending(msg);
    }

    @Override
    public ViewState getViewState() {
        return mViewState;
    }

    @Override
    public void setViewState(ViewState viewState) {
        this.mViewState = viewState;
    }

    public abstract void populateValue(String value);

}
