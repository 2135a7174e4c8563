/*
 * Contract for views that report a field update's progress through lifecycle callbacks and a
 * readable ViewState.
 */
package com.ixlanor.helpdesk.view.api;

public interface UpdateView {

    enum ViewState {idle, create, init, pending, update, accept, mViewState, error}


    ViewState getViewState();

    void setViewState(ViewState viewState);

    void init();

    void onAccept();

    void onError(String msg);

    void onPending(String msg);

    void onUpdate();

}
