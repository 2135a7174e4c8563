/*
 * Runs the resolve-incident form. The constructor wires the resolution field and description
 * watcher, registers with LocalStorage and fills the header from the launching activity's intent.
 * Tapping the resolution field opens a single-choice dialog of the model's resolve resolutions,
 * and onReturnValue writes the chosen name back into the field. resolveIncident shows a progress
 * dialog and sends an UpdateIncident/Resolve request. The matching server update dismisses the
 * dialog and closes the view. onDestroy must be called to unregister the listener.
 */
package com.ixlanor.helpdesk.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Model;
import com.ixlanor.helpdesk.model.ResolveResolution;
import com.ixlanor.helpdesk.model.State;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.model.ValueObject;
import com.ixlanor.helpdesk.presenter.api.ResolveIncidentPresenter;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.ResolveIncidentView;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;

import java.util.HashMap;
import java.util.Map;

public class ResolveIncidentPresenterImp implements ResolveIncidentPresenter, View.OnClickListener,
		SingleChoiceDialogCallback, UpdateListener
{
	private Context mContext;
	private String mIncidentId;
	private ResolveIncidentView mView;

	public ResolveIncidentPresenterImp(Context context, ResolveIncidentView view, String incidentId)
	{
		mContext = context;
		mView = view;
		mIncidentId = incidentId;
		setListener();
		populate();
	}

	private void setListener()
	{
		mView.getResolutionField().setOnClickListener(this);
		// onClick turns this tag back into the enum with valueOf on its string, so the tag must be
		// an IncidentUpdateType constant.
		mView.getResolutionField().setTag(Constants.IncidentUpdateType.State);
		mView.getDescriptionField().addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The description title is shown only while the description has text.
				setViewVisible(mView.getDescriptionTitle(), s.length() > 0);
			}
		});
		
		LocalStorage.getInstance().addUpdateListener(this);
	}

	private String getIncidentText()
	{
		// mContext must be an Activity or the cast throws; number "57" and name "Printer down"
		// give "(#57) Printer down".
		return "(#" + ((Activity) mContext).getIntent().getStringExtra("incident_number") + ") " + ((Activity) mContext)
				.getIntent().getStringExtra("incident_name");
	}

	private void populate()
	{
		mView.getIncidentDescriptionText().setText(getIncidentText());
		// Both titles start hidden and appear as their fields are filled.
		setViewVisible(mView.getResolutionTitle(), false);
		setViewVisible(mView.getDescriptionTitle(), false);
	}
	
	private void setViewVisible(View view, boolean isVisible)
	{
		if (isVisible)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v)
	{
		Object object = v.getTag();

		// Views without a tag are ignored.
		if (object == null)
			return;

		// The tag's string must match an IncidentUpdateType constant name.
		Constants.IncidentUpdateType updateType = Constants.IncidentUpdateType.valueOf(object.toString());

		if (updateType == null)
			return;

		Model model = LocalStorage.getInstance().getModel();

		switch (updateType)
		{
			case State:
				if (model.getResolveResolutions() != null)
				{
					String[] items = Utils.convertJsonListToArray(model.getResolveResolutions());
					// The field's current text is looked up by name to preselect it in the dialog;
					// -1 means nothing is preselected.
					ResolveResolution resolveResolution = model.getResolveResolution(mView
							.getResolutionField().getText().toString());
					int selected = -1;
					if (resolveResolution != null)
					{
						// The preselected position is the resolution's index in the same model
						// list the dialog items are built from.
						selected = model.getResolveResolutions().indexOf(resolveResolution);
					}

					// This is the request code that onReturnValue matches.
					DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.Resolution),
							Constants.REQUEST_DIALOG_RESOLVE_RESOLUTION, selected, items, false,
							this, true);
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onReturnValue(Intent data)
	{
		// Missing extras fall back to request type 0 and index -1, which means no selection.
		int requestType = data.getIntExtra("request_type", 0);
		int selectedIndex = data.getIntExtra("selected_item", -1);

		if (requestType == Constants.REQUEST_DIALOG_RESOLVE_RESOLUTION)
		{
			updateResolution(selectedIndex);
		}
	}
	
	private void updateResolution(int selected)
	{
		// -1 clears the field and hides its title.
		if(selected != -1)
		{	
			setViewVisible(mView.getResolutionTitle(), true);
			if (LocalStorage.getInstance().getModel().getResolveResolutions() != null)
			{
				ResolveResolution resolveResolution = (ResolveResolution) LocalStorage.getInstance().getModel()
						.getResolveResolutions().get(selected);
				mView.getResolutionField().setText(resolveResolution.getName());
			}
		}
		else
		{
			setViewVisible(mView.getResolutionTitle(), false);	
			mView.getResolutionField().setText("");
		}
	}

	@Override
	public void resolveIncident()
	{
		// The dialog is shown before the "Resolved" state lookup. A Resolve server update dismisses
		// it, or this method when no such state is known.
		mView.getProgressDialog().show();

		Map<String, ValueObject> values = new HashMap<String, ValueObject>();

		Model model = LocalStorage.getInstance().getModel();
		// The target state is found by the key "Resolved"; without it, nothing is sent.
		State state = model.getStateByKey("Resolved");

		if (state != null)
		{
			values.put("state_id", new ValueObject(state.getValue(), state.getId()));
			
			ResolveResolution resolveResolution = model.getResolveResolution(mView.getResolutionField().getText().toString());
			// Stays "-1" when the field is empty or its text matches no resolution.
			String id = "-1";
			
			// Resolution types are sent 1-based
			if (resolveResolution != null)
			{			
				int index = model.getResolveResolutions().indexOf(resolveResolution);		
				if (index > -1)
				{
					// Index 2, the third resolution in the list, is sent as "3".
					id = String.valueOf(index + 1);
				}
			}
			values.put("resolution_type", new ValueObject(null, id, false));	
			// The description is sent as typed, and may be empty.
			values.put("resolution", new ValueObject(null, mView.getDescriptionField().getText().toString(), false));
			
			// The result arrives later through onUpdateServer, which closes the screen.
			LocalStorage.getInstance().updateIncident(mIncidentId, Constants.ActionType.UpdateIncident,
					Constants.IncidentUpdateType.Resolve, values);
		}
		else
		{
			// Nothing is sent, so nothing else would dismiss the dialog.
			mView.getProgressDialog().dismiss();
		}
	}

	@Override
	public void onDestroy()
	{
		LocalStorage.getInstance().removeUpdateListener(this);
	}

	@Override
	public void onUpdateServer(UpdateObject update)
	{
		// Only an UpdateIncident update of type Resolve reacts here; other updates, and errors
		// through the empty onError, leave the screen as it is.
		switch (update.getActionType())
		{
			case UpdateIncident:
				switch (update.getUpdateType())
				{
					case Resolve:
						mView.getProgressDialog().dismiss();
						mView.close();
						break;

					default:
						break;
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onUpdateLocal(UpdateObject update)
	{
	}

	@Override
	public void onError(UpdateObject update)
	{
	}
}
