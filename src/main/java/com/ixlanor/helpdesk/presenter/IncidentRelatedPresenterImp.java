/*
 * Builds the read-only "related" section of an incident screen. The constructor registers with
 * LocalStorage and requests the incident. The first GetIncident server update then drives
 * populateRelated, which appends four groups to the view's related layout: related incidents,
 * problem, changes and assets. Each group is a title row with a count, one row per item, then a
 * spacer and a 1-pixel separator. Only related-incident rows are clickable; they open
 * IncidentActivity for a result. onDestroy must be called to unregister from LocalStorage.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Asset;
import com.ixlanor.helpdesk.model.Change;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.Problem;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.api.IncidentRelatedView;
import com.ixlanor.helpdesk.view.fragment.IncidentRelatedFragment;

public class IncidentRelatedPresenterImp implements UpdateListener
{
	private static final String TAG = IncidentRelatedFragment.class.getSimpleName();
	private IncidentRelatedView mView;
	private Context mContext;
	/**
	 * Set on the first GetIncident update so later ones don't append a second copy of every group,
	 * since populateRelated only adds views and never clears the layout.
	 */
	private boolean isPopulated = false;

	public IncidentRelatedPresenterImp(Context context, IncidentRelatedView view, String incidentId)
	{
		mView = view;
		mContext = context;
		// Registering before the request lets a response delivered to listeners reach
		// onUpdateServer; LocalStorage keeps this presenter, and with it the view and context,
		// until onDestroy.
		LocalStorage.getInstance().addUpdateListener(this);
		// The incident is taken from the GetIncident update in onUpdateServer, not from this call.
		LocalStorage.getInstance().getIncident(incidentId);
	}

	public void openIncident(Incident incident)
	{
		// Uses the same extras and request code that the incidents list sends when it opens an
		// incident.
		Intent intent = new Intent(mContext, IncidentActivity.class);
		intent.putExtra("id", incident.getId());
		intent.putExtra("number", incident.getNumber());
		intent.putExtra("deep_link", "deff0");
		this.mView.startActivityForResult(intent, MainPresenter.UpdateIncidentCodeRequest);
	}

	public void onDestroy()
	{
		// Without this, LocalStorage keeps calling this presenter after the screen has gone.
		LocalStorage.getInstance().removeUpdateListener(this);
	}

	@Override
	public void onUpdateServer(UpdateObject update)
	{
		// Only the first incident response is handled
		if (!isPopulated)
		{
			if (update.getActionType() == Constants.ActionType.GetIncident)
			{
				isPopulated = true;
				// The response object is cast to Incident, so GetIncident updates must carry one.
				populateRelated((Incident) update.getResponseObject());
			}
		}
	}

	private void addIncidents(Incident incident)
	{
		// Stays 0 when the incident has no related array, so the title shows "0" and no rows
		// follow.
		int lenth = 0;
		Incident[] incidents = incident.getIncidents();
		if (incidents != null)
			lenth = incidents.length;

		mView.getRelatedLayout().addView(getTitleView(mContext.getString(R.string.incident_related_incidents),
				Integer.toString(lenth)));

		if (incidents != null)
		{
			for (Incident inc : incidents)
			{
				// Related incidents are the only rows built with isIncident true, so only they get
				// a click handler and the active colours.
				mView.getRelatedLayout().addView(getContentView(inc, inc.getName(), inc.getNumber(), true));
			}
		}
	}

	private void addProblems(Incident incident)
	{
		Problem problem = incident.getProblem();
		// An incident holds at most one problem, so the count is "1" or "0".
		int length = problem != null ? 1 : 0;

		mView.getRelatedLayout().addView(getTitleView(mContext.getString(R.string.incident_related_problems),
				Integer.toString(length)));

		if (problem != null)
			mView.getRelatedLayout().addView(getContentView(null, problem.getName(), problem.getNumber(), false));
	}

	private void addChanges(Incident incident)
	{
		Change[] changes = incident.getChanges();
		int length = changes != null ? changes.length : 0;

		mView.getRelatedLayout().addView(getTitleView(mContext.getString(R.string.incident_related_changes),
				Integer.toString(length)));

		if (changes != null)
		{
			for (Change change : changes)
			{
				// Change rows get no incident and no click handler.
				mView.getRelatedLayout().addView(getContentView(null, change.getName(), change.getNumber(), false));
			}
		}
	}

	private void addAssets(Incident incident)
	{
		Asset[] assets = incident.getAllAssets();
		int length = assets != null ? assets.length : 0;

		mView.getRelatedLayout().addView(getTitleView(mContext.getString(R.string.incident_related_assets),
				Integer.toString(length)));

		if (assets != null)
		{
			for (Asset asset : assets)
			{
				// No number is passed, so getContentView hides the number view for every asset
				// row.
				mView.getRelatedLayout().addView(getContentView(null, asset.getName(), null, false));
			}
		}
	}

	private void populateRelated(Incident incident)
	{
		// Group order is fixed. Each group is followed by a 16-unit spacer and a separator, and
		// one extra spacer closes the section after assets.
		addIncidents(incident);
		mView.getRelatedLayout().addView(getSpace(16));
		mView.getRelatedLayout().addView(getSeparator());

		addProblems(incident);
		mView.getRelatedLayout().addView(getSpace(16));
		mView.getRelatedLayout().addView(getSeparator());

		addChanges(incident);
		mView.getRelatedLayout().addView(getSpace(16));
		mView.getRelatedLayout().addView(getSeparator());

		addAssets(incident);
		mView.getRelatedLayout().addView(getSpace(16));
		mView.getRelatedLayout().addView(getSeparator());
		mView.getRelatedLayout().addView(getSpace(16));
	}

	private View getSeparator()
	{
		View view = new View(mContext);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		view.setBackgroundColor(mContext.getResources().getColor(R.color.separator_line));

		return view;
	}

	private View getSpace(int height)
	{
		View view = new View(mContext);
		// The height argument is multiplied by 3 and used as pixels, so getSpace(16) gives a
		// 48-pixel blank view.
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height * 3));

		return view;
	}

	private RelativeLayout getTitleView(String tile, String size)
	{
		// Inflated with no parent and not attached, so the caller adds it to the layout itself.
		RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.incidents_related_title_line, null, false);

		TextView tv = (TextView) relativeLayout.findViewById(R.id.groupTitle);
		tv.setTextColor(mContext.getResources().getColor(R.color.dialog_second_title));
		tv.setTypeface(Utils.getFontRegular());
		tv.setText(tile);

		TextView ct = (TextView) relativeLayout.findViewById(R.id.groupCount);
		ct.setTypeface(Utils.getFontRegular());
		ct.setTextColor(mContext.getResources().getColor(R.color.dialog_second_title));
		// The count arrives as a string, for example "3" for three changes.
		ct.setText(size);

		return relativeLayout;
	}

	/**
	 * incident is only read by the click listener when isIncident is true, so callers pass null
	 * otherwise; it is final so the anonymous listener can capture it.
	 */
	private LinearLayout getContentView(final Incident incident, String title, String number, boolean isIncident)
	{
		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.content_related, null, false);

		TextView tv = (TextView) linearLayout.findViewById(R.id.relatedTitle);

		if (isIncident)
		{
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openIncident(incident);
				}
			});

			tv.setTextColor(mContext.getResources().getColor(R.color.dialog_title));
		}
		else
		{
			tv.setTextColor(mContext.getResources().getColor(R.color.incident_related_disable));
		}

		tv.setTypeface(Utils.getFontRegular());
		tv.setText(title);

		TextView nb = (TextView) linearLayout.findViewById(R.id.relatedNumber);

		// A null or empty number hides the number view; otherwise it is shown with a "#" prefix,
		// so "1042" becomes "#1042".
		if (!TextUtils.isEmpty(number))
		{
			nb.setTypeface(Utils.getFontRegular());
			nb.setText("#" + number);

			if (isIncident)
			{
				nb.setTextColor(mContext.getResources().getColor(R.color.dialog_second_title));
			}
			else
			{
				nb.setTextColor(mContext.getResources().getColor(R.color.incident_related_disable));
			}
		}
		else
		{
			nb.setVisibility(View.GONE);
		}

		return linearLayout;
	}

	/**
	 * Local updates and errors are ignored; if the GetIncident request fails, nothing is drawn and
	 * isPopulated stays false.
	 */
	@Override
	public void onUpdateLocal(UpdateObject update)
	{
	}

	@Override
	public void onError(UpdateObject update)
	{
	}
}
