/*
 * Drives the incident list. The constructor attaches an IncidentsAdapter to the list view, then
 * loads either the saved default report or a plain reload. A row click opens IncidentActivity for
 * a result. When that result comes back OK, onActivityResult reads the returned id, fetches the
 * incident from the LocalStorage model and swaps it into the adapter's list. Swipe refresh, report
 * choice (saved as the new default), search and new-incident launch each delegate to the adapter
 * or start an activity.
 */
package com.ixlanor.helpdesk.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.adapter.IncidentsAdapter;
import com.ixlanor.helpdesk.adapter.JsonPageBaseAdapter;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.presenter.api.BaseListPresenter;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.activity.NewIncidentActivity;
import com.ixlanor.helpdesk.view.api.BaseListView;

import java.util.List;

public class IncidentsPresenterImp implements BaseListPresenter
{
	private static final String TAG = IncidentsPresenterImp.class.getSimpleName();

	private Context mContext;
    private BaseListView mView;
    private JsonPageBaseAdapter mAdapter;

	public IncidentsPresenterImp(Context context, BaseListView view)
	{
        this.mView = view;
		this.mContext = context;
		mAdapter = new IncidentsAdapter(mContext, android.R.layout.simple_list_item_1, mView);
		mView.getListView().setAdapter(mAdapter);

		// The default report key comes from app state; if the model has no report under it, the
		// adapter is reloaded instead.
		IncidentReport incidentReport = LocalStorage.getInstance().getModel().getReport(
				LocalStorage.getInstance().getAppState().getDefaultReport());

		if (incidentReport != null)
		{
			mAdapter.activeReport(incidentReport);
		}
		else
		{
			mAdapter.reload();
		}
	}

	@Override
	public void onItemClick(int position)
	{
        // When the list has a header, position 0 is the header itself and opens nothing.
        if (mView.getListView().getHeaderViewsCount() > 0 && position == 0)
        {
            return;
        }

        // List positions count header views, so they are subtracted; with one header, position 3
        // maps to adapter index 2.
        int index = position - mView.getListView().getHeaderViewsCount();
		Incident incident = (Incident) mAdapter.getItem(index);
		
		if (incident != null)
		{
			ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("View Incident", "Incident", "Open", "Access from incidents index");
			
			Intent intent = new Intent(mContext, IncidentActivity.class);
			intent.putExtra("id", incident.getId());
			intent.putExtra("number", incident.getNumber());
			intent.putExtra("deep_link", "deff0");
			this.mView.startActivityForResult(intent, MainPresenter.UpdateIncidentCodeRequest);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The incident is read from the LocalStorage model by the "id" extra, not from the intent,
		// so only OK results that carry data update the list.
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			Incident incident = LocalStorage.getInstance().getModel()
					.getIncident(data.getStringExtra("id"));

			if (incident != null)
			{
				updateItem(incident);
			}
		}
	}

	public void updateItem(Incident incident)
	{
		List<JsonSerializable> listIncidents = mAdapter.getList();
		Incident oldIncidents = null;

		// The first entry with the same id wins; if none matches, for example because the incident
		// is not in the loaded list, nothing changes.
		for (JsonSerializable serializable : listIncidents)
		{
			if (serializable instanceof Incident)
			{
				Incident otherIncident = (Incident) serializable;

				if (otherIncident.getId().equals(incident.getId()))
				{
					oldIncidents = otherIncident;
					break;
				}
			}
		}

		if (oldIncidents != null)
		{
			// The entry is replaced in the list returned by getList, and notifyDataSetChanged
			// redraws the rows.
			int index = listIncidents.indexOf(oldIncidents);
			listIncidents.set(index, incident);
			mAdapter.notifyDataSetChanged();
		}
	}

    @Override
	public void onSwipeRefresh()
	{
		// The spinner is stopped after a fixed 3 seconds whatever the reload is doing; the Handler
		// posts to the looper of the calling thread.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mView.getSwipeLayout().setRefreshing(false);
			}
		}, 3000L);

		mAdapter.reload();
	}

	public void onReportSelected(String key)
	{
		IncidentReport incidentReport = LocalStorage
				.getInstance().getModel().getReport(key);
		
		// An unknown key is ignored, so only keys of existing reports are saved as the default.
		if(incidentReport != null)
		{
			LocalStorage.getInstance().getAppState().setDefaultReport(key);
			mAdapter.activeReport(incidentReport);
		}
	}

	public void onSearch(String query)
	{
		// A null or empty query is ignored; others pass through Utils.fixSpace before searching.
		if (!TextUtils.isEmpty(query))
		{
			mAdapter.activeSearch(Utils.fixSpace(query));
		}
	}

	public void onSearchClose()
	{
		mAdapter.onSearchClose();
	}

	public void newIncident()
	{
		Intent intent = new Intent(mContext, NewIncidentActivity.class);
		// Started with startActivity rather than for a result, so onActivityResult does not run
		// for a newly created incident.
		mContext.startActivity(intent);	
	}
}
