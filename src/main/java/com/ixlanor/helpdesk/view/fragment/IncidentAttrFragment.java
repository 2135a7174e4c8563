/*
 * Builds the attribute page of one incident. Each field row in the layout is wrapped by a Utils
 * builder into a labelled update view, and these views reach an IncidentAttrPresenterImp through
 * the getters. The incident id comes from the "id" argument. The presenter also receives activity
 * results and the destroy call, and it refreshes the CC list whenever the page becomes visible.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.IncidentAttrPresenterImp;
import com.ixlanor.helpdesk.presenter.api.IncidentAttrPresenter;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.IncidentAttrView;
import com.ixlanor.helpdesk.view.api.UpdateCCView;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;

public class IncidentAttrFragment extends Fragment implements IncidentAttrView {

	/**
	 * Set to the hosting activity in onCreateView and passed to the presenter.
	 */
	private Context							mContext;

	/**
	 * Assigned at the end of onCreateView. onDestroy and onActivityResult call it without a null
	 * check, so they assume the view was created.
	 */
	private IncidentAttrPresenter presenter;

	private UpdatePersonView 				mAssigneeView;

	private UpdatePersonView 				mRequesterView;

	/**
	 * Built with the same label string for both of its text arguments.
	 */
	private UpdateCCView mCCView;

	private UpdateFieldView 				mCategoryView;

	private UpdateFieldView 				mSubcategoryView;

	private UpdateFieldView 				mDepartmentView;

	private UpdateFieldView 				mSiteView;

	private UpdateFieldView 				mStateView;

	private UpdateFieldView 				mDueDateView;

	private UpdateFieldView 				mPriorityView;

	/**
	 * Plain containers that the presenter fills itself; no builder wraps them.
	 */
	private LinearLayout mCustomFieldLayout;

	private LinearLayout mVariablesLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mContext = getActivity();
		final View rootView = inflater.inflate(
				R.layout.fragment_attribute_incident, container, false);

		LinearLayout stateField = (LinearLayout) rootView.findViewById(R.id.stateFieldLayout);
		// Rows use the builder that matches their kind: a state builder here, text builders for
		// single values, person builders for requester and assignee, and a CC builder for CC.
		mStateView = Utils.buildStateProgressView(stateField, getString(R.string.incident_attr_state));

		mVariablesLayout = (LinearLayout) rootView.findViewById(R.id.variablesLayout);

		LinearLayout categoryField = (LinearLayout) rootView.findViewById(R.id.categoryFieldLayout);
		mCategoryView = Utils.buildTextProgressView(categoryField, getString(R.string.incident_attr_category));

		LinearLayout subcategoryField = (LinearLayout) rootView.findViewById(R.id.subcategoryFieldLayout);
		mSubcategoryView = Utils.buildTextProgressView(subcategoryField, getString(R.string.incident_attr_subcategory));


		mCustomFieldLayout = (LinearLayout) rootView.findViewById(R.id.customFieldLayout);

		LinearLayout priorityField = (LinearLayout) rootView.findViewById(R.id.priorityFieldLayout);
		mPriorityView = Utils.buildTextProgressView(priorityField, getString(R.string.incident_attr_priority));

		LinearLayout dueDateField = (LinearLayout) rootView.findViewById(R.id.dueDateFieldLayout);
		mDueDateView = Utils.buildTextProgressView(dueDateField, getString(R.string.incident_attr_due));

		LinearLayout siteField = (LinearLayout) rootView.findViewById(R.id.siteFieldLayout);
		mSiteView = Utils.buildTextProgressView(siteField, getString(R.string.incident_attr_site));

		LinearLayout departmentField = (LinearLayout) rootView.findViewById(R.id.departmentFieldLayout);
		mDepartmentView = Utils.buildTextProgressView(departmentField, getString(R.string.incident_attr_department));

		LinearLayout requester = (LinearLayout) rootView.findViewById(R.id.requesterLayout);
		mRequesterView = Utils.buildPersonProgressView(requester, getString(R.string.incident_attr_requester));

		LinearLayout assignee = (LinearLayout) rootView.findViewById(R.id.assigneeLayout);
		mAssigneeView = Utils.buildPersonProgressView(assignee, getString(R.string.incident_attr_assigned));

		LinearLayout cc = (LinearLayout) rootView.findViewById(R.id.ccLayout);
		mCCView = Utils.buildCCProgressView(cc, getString(R.string.incident_attr_cc), getString(R.string.incident_attr_cc));

		// The fragment must be created with an arguments bundle holding "id"; without a bundle,
		// getArguments() returns null and this line throws.
		final String id = getArguments().getString("id");

		// Init the presenter
		presenter = new IncidentAttrPresenterImp(mContext, this, id);
		// Fragment defaults the visible hint to true, so a page that is never hinted invisible
		// also fills its CC list here.
		if (getUserVisibleHint()) {
			presenter.populateCC();
		}
		return rootView;
	}

	/**
	 * Lets the host reach the presenter built in onCreateView; it is null before then.
	 */
	public IncidentAttrPresenter getPresenter() {
		return presenter;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is released after the framework teardown.
		presenter.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes the CC list each time this page becomes visible. A page made visible before its
		// view exists has no presenter yet, and fills the list once the presenter is built.
		if (isVisibleToUser && presenter != null) {
			presenter.populateCC();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code is forwarded; the presenter decides which ones it handles.
		presenter.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * These getters hand the built views to the presenter, and each returns null before
	 * onCreateView has run.
	 */
	@Override
	public UpdateFieldView getSiteView() {
		return mSiteView;
	}

	@Override
	public UpdateFieldView getDepartmentView() {
		return mDepartmentView;
	}

	@Override
	public UpdateFieldView getPriorityView() {
		return mPriorityView;
	}

	@Override
	public UpdateFieldView getCategoryView() {
		return mCategoryView;
	}

	@Override
	public UpdateFieldView getSubcategoryView() { return mSubcategoryView; }

	@Override
	public UpdateFieldView getDueDateView() {
		return mDueDateView;
	}

	@Override
	public LinearLayout getCustomFieldLayout() {
		return mCustomFieldLayout;
	}

	@Override
	public UpdateFieldView getStateView() {
		return mStateView;
	}

	@Override
	public LinearLayout getVariablesLayout() {
		return mVariablesLayout;
	}

	@Override
	public UpdatePersonView getRequesterView() {
		return mRequesterView;
	}

	@Override
	public UpdatePersonView getAssigneeView() {
		return mAssigneeView;
	}

	@Override
	public UpdateCCView getCCView() {
		return mCCView;
	}
}
