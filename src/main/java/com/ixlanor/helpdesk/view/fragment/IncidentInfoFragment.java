/*
 * Shows the main page of one incident: title, description, state, a requester line with avatar,
 * SLA icon and creation date, attachments, comments and a box for posting a new comment.
 * onCreateView binds these views, reads the "id" and "deep_link" arguments and then builds an
 * IncidentInfoPresenterImp that fills the views through the getters. Activity results and the
 * destroy call are forwarded to the presenter. Activity launches and transitions requested by the
 * presenter go through the hosting activity.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.IncidentInfoPresenterImp;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.IncidentInfoView;

public class IncidentInfoFragment extends Fragment implements IncidentInfoView {

	private IncidentInfoPresenterImp mPresenter;

	private TextView 			mName;

	private TextView 			mDesc;

	private RoundedImageView 	mImgUser;

	private TextView 			mNewComment;

	private TextView 			mInitialsCommenter;

	/**
	 * Starts empty but is replaced by the "deep_link" argument, which is null when that argument
	 * is absent.
	 */
	private String 				mDeepLink = "";

	private LinearLayout 		mCommentsLayout;

	private ScrollView 			mScrollView;

	private LinearLayout 		mAttachmentLayout;

	private TextView 			mState;

	private ImageView 			mRequesterImage;

	private TextView 			mRequesterName;

	private TextView 			mRequesterInitials;

	private Context 			mContext;
	private TextView 			mAttachmentTitle;

	private TextView 			mCommentsTitle;

	private View 				mSeparator1;

	private View 				mSeparator2;

	private ImageView 			mImgSLA;

	private TextView 			mCreatedDate;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_info_incident,container, false);

		mScrollView = (ScrollView) rootView.findViewById(R.id.scroll);
		mState = (TextView) rootView.findViewById(R.id.stateField);

		mState.setTypeface(Utils.getFontRegular());

		// Requester views are looked up inside requester_line rather than the root. This is
		// because R.id.initials appears both here and in the post-comment layout, and each search
		// returns the view from its own line.
		LinearLayout mRequester = (LinearLayout) rootView.findViewById(R.id.requester_line);
		mRequesterName = (TextView) mRequester.findViewById(R.id.requesterName);
		mRequesterName.setTypeface(Utils.getFontLight());
		mRequesterImage = (ImageView) mRequester.findViewById(R.id.imgRequester);
		mRequesterInitials = (TextView) mRequester.findViewById(R.id.initials);
		mRequesterInitials.setTypeface(Utils.getFontRegular());
		mImgSLA = (ImageView) mRequester.findViewById(R.id.imgSLA);
		mCreatedDate = (TextView) mRequester.findViewById(R.id.createDate);
		mCreatedDate.setTypeface(Utils.getFontLight());

		mName = (TextView) rootView.findViewById(R.id.incidentName);
		mName.setTypeface(Utils.getFontSemibold());

		mDesc = (TextView) rootView.findViewById(R.id.incidentDesc);
		mDesc.setTypeface(Utils.getFontRegular());

		mAttachmentTitle = (TextView) rootView.findViewById(R.id.attachmentTitle);
		mAttachmentLayout = (LinearLayout) rootView.findViewById(R.id.attachmentLayout);

		mCommentsTitle = (TextView) rootView.findViewById(R.id.commentsTitle);
		mCommentsLayout = (LinearLayout) rootView.findViewById(R.id.commentsLayout);

		mNewComment = (TextView) rootView.findViewById(R.id.newComment);

		mSeparator1 = rootView.findViewById(R.id.separator1);
		mSeparator2 = rootView.findViewById(R.id.separator2);

		// Searching within postCommentLayout returns the commenter's initials view, not the
		// requester's view that has the same id.
		LinearLayout postCommentLayout = (LinearLayout) rootView.findViewById(R.id.postCommentLayout);
		mImgUser = (RoundedImageView) postCommentLayout.findViewById(R.id.imgUser);
		mInitialsCommenter = (TextView) postCommentLayout.findViewById(R.id.initials);

		// Both values come from the arguments bundle, which must be present or this line throws.
		final String id = getArguments().getString("id");
		mDeepLink = getArguments().getString("deep_link");
		// The presenter is built last, after every view its getters return has been bound.
		mPresenter = new IncidentInfoPresenterImp(mContext, this, id, mDeepLink);
		return rootView;
	}

	@Override
	public TextView getName() {
		return mName;
	}

	@Override
	public TextView getDescription() {
		return mDesc;
	}

	@Override
	public LinearLayout getCommentsLayout() {
		return mCommentsLayout;
	}

	@Override
	public ScrollView getScrollView() {
		return mScrollView;
	}

	@Override
	public RoundedImageView getCommenterImage() {
		return mImgUser;
	}

	@Override
	public TextView getNewComment() {
		return mNewComment;
	}

	@Override
	public TextView getInitialsCommenter() {
		return mInitialsCommenter;
	}

	@Override
	public LinearLayout getAttachmentLayout() {
		return mAttachmentLayout;
	}

	@Override
	public void startParentActivityForResult(Intent intent, int requestCode) {
		// Started from the activity, so the result goes to the activity's onActivityResult. It
		// reaches this fragment only if the activity passes it on.
		getActivity().startActivityForResult(intent, requestCode);
	}

	public TextView getStateField()
	{
		return this.mState;
	}

	public ImageView getRequesterImage()
	{
		return this.mRequesterImage;
	}

	public TextView getRequesterName()
	{
		return this.mRequesterName;
	}

	/**
	 * Returns this fragment itself for callers that need the Fragment type rather than the view
	 * interface.
	 */
	public Fragment getFragment()
	{
		return this;
	}

	public TextView getAttachmentsTitle()
	{
		return this.mAttachmentTitle;
	}

	public TextView getRequesterInitials()
	{
		return this.mRequesterInitials;
	}

	public TextView getCommentsTitle()
	{
		return this.mCommentsTitle;
	}

	public View getSeparator1()
	{
		return this.mSeparator1;
	}

	public View getSeparator2()
	{
		return this.mSeparator2;
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim)
	{
		// Both arguments are ignored; slide_up and no_change are always applied.
		getActivity().overridePendingTransition(R.anim.slide_up, R.anim.no_change);
	}

	@Override
	public ImageView getImgSLA()
	{
		return mImgSLA;
	}

	@Override
	public TextView getCreatedDate()
	{
		return mCreatedDate;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result that reaches this fragment is passed on to the presenter unchanged.
		mPresenter.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is released after the framework teardown, and it assumes onCreateView
		// built it.
		mPresenter.onDestroy();
	}

}
