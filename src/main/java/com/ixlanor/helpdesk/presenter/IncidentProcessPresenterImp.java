/*
 * Shows an incident's process in a RecyclerView. The constructor registers with LocalStorage and
 * requests the incident. The first GetIncident server reply builds a LinearLayoutManager and a
 * ProcessAdapter over that incident, then unregisters, so later updates do not rebuild the list.
 * Local updates and errors are ignored.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import com.ixlanor.helpdesk.adapter.ProcessAdapter;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.view.api.IncidentProcessView;

public class IncidentProcessPresenterImp implements UpdateListener {

    private static final String TAG = IncidentProcessPresenterImp.class.getSimpleName();

    private IncidentProcessView mView;
    private Context mContext;
    private LinearLayoutManager mLayoutManager;
    private ProcessAdapter mProcessRecyclerAdapter;

    public IncidentProcessPresenterImp(Context context, IncidentProcessView view, String IncidentId) {

        mView = view;
        mContext = context;

        // Registering before the request lets a reply delivered during getIncident still reach
        // onUpdateServer.
        LocalStorage.getInstance().addUpdateListener(this);
        LocalStorage.getInstance().getIncident(IncidentId);
    }

    @Override
    public void onUpdateServer(UpdateObject uo) {

        switch (uo.getActionType()) {

            case GetIncident:

                populateProcess((Incident) uo.getResponseObject());
                // Unregistering right after the first reply makes this one-shot. If only an error
                // arrives, the listener stays registered.
                LocalStorage.getInstance().removeUpdateListener(IncidentProcessPresenterImp.this);

                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateLocal(UpdateObject uo) {

    }

    private void populateProcess(Incident incident) {

        mLayoutManager = new LinearLayoutManager(mContext);
        mView.getRecyclerView().setLayoutManager(mLayoutManager);

        mProcessRecyclerAdapter = new ProcessAdapter(mContext, incident);
        mView.getRecyclerView().setAdapter(mProcessRecyclerAdapter);

    }

    @Override
    public void onError(UpdateObject uo) {

    }
}
