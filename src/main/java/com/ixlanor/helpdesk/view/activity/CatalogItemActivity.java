/*
 * Builds the screen for creating a request from a catalog item. onCreate binds every view from the
 * layout, applies shared fonts, and then creates a CatalogItemPresenterImp that reaches those
 * views through the CatalogItemView getters. onClick routes the cancel, create, attach and
 * upload-cancel taps: cancel closes the screen and the other three go to the presenter. Activity
 * results and destruction are also forwarded to the presenter, and the activity registers itself
 * as the current activity in LocalStorage's shared app state.
 */
package com.ixlanor.helpdesk.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.presenter.CatalogItemPresenterImp;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.CatalogItemView;
import com.ixlanor.helpdesk.view.api.UpdateCCView;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;

public class CatalogItemActivity extends AppCompatActivity implements View.OnClickListener, CatalogItemView {
	
	private static final String TAG = "CatalogItemActivity";

	private ImageView mCancelImg;
	
	private Button mCreateButton;
	
	private ImageView mAttachButton;
	
	private ScrollView mScrollView;
	
	private RelativeLayout mUploadingLayout;
	
	private TextView mUploadFileName;
	
	private TextView mUploadFileSize;
	
	private ImageView mUploadCancel;

	private TextView mRequesterInitials;
	
	private ImageView mRequesterImage;
	
	private TextView mRequesterName;
	
	private TextView mRequestTitle;
	
	private TextView mRequestDescription;
	
	private View mImageMargin;
	
	private ImageView mRequestImage; 
	
	private LinearLayout mSubcategoryLayout;
	
	private LinearLayout mCategoryLayout;
	
	private LinearLayout mDeliveryTimeLayout;
	
	private LinearLayout mPriceLayout;
	
	private TextView mCategoryTitle;
	
	private TextView mCategoryField;
	
	private TextView mSubcategoryTitle;
	
	private TextView mSubcategoryField;
	
	private TextView mDeliveryTimeTitle;
	
	private TextView mDeliveryTimeField;
	
	private TextView mPriceTitle;
	
	private TextView mPriceField;
	
	private TextView mAttachmentTitle;
	
	private LinearLayout mAttachmentLayout;
	
	private View mAttachmentSpace;
	
	private View mSeparator1;
	
	/**
	 * The four UpdateFieldView fields and mCCView are not found with findViewById; Utils builds
	 * each one inside its container layout in onCreate.
	 */
	private UpdateFieldView mDueDateView;
	
	private UpdateFieldView mPriorityView;
	
	private UpdateFieldView mSiteView;
	
	private UpdateFieldView mDepartmentView;
	
	private LinearLayout mVariablesLayout;
	
	private UpdateCCView mCCView;
	
	private CatalogItemPresenterImp mPresenter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_item_footer);
		
		// Records this instance as the current activity in the app state held by the LocalStorage
		// singleton, so code outside this class can reach it.
		LocalStorage.getInstance().getAppState().setCurrentActivity(this);
		
		// An empty title keeps the action bar from showing any title text on this screen.
		setTitle("");
		 
		mCancelImg = (ImageView)findViewById(R.id.imgCancel);
		// This activity is the single click listener for all four clickable views; onClick tells
		// them apart by view id.
		mCancelImg.setOnClickListener(this);
		
		mCreateButton = (Button)findViewById(R.id.createIncidentButton);
		mCreateButton.setOnClickListener(this);
		
		mAttachButton = (ImageView)findViewById(R.id.attachIncidentButton);
		mAttachButton.setOnClickListener(this);
		
		mScrollView = (ScrollView)findViewById(R.id.catalogItemScrollView);
		mRequesterImage = (ImageView) findViewById(R.id.imgRequester);
		mRequesterInitials = (TextView) findViewById(R.id.initials);
		mRequesterInitials.setTypeface(Utils.getFontRegular());
		mRequesterName = (TextView)findViewById(R.id.requesterName);
		mRequesterName.setTypeface(Utils.getFontRegular());
		mRequestTitle = (TextView)findViewById(R.id.requestTitle);
		mRequestTitle.setTypeface(Utils.getFontSemibold());
		mRequestDescription = (TextView)findViewById(R.id.requestDescription);
		mRequestDescription.setTypeface(Utils.getFontRegular());
		mRequestImage = (ImageView)findViewById(R.id.requestImage);
		mImageMargin = findViewById(R.id.imageMargin);
		
		mSubcategoryLayout = (LinearLayout)findViewById(R.id.subcategoryLayout);
		mCategoryLayout = (LinearLayout)findViewById(R.id.categoryLayout);
		mDeliveryTimeLayout = (LinearLayout)findViewById(R.id.deliveryLayout);
		mPriceLayout = (LinearLayout)findViewById(R.id.priceLayout);
		
		mCategoryTitle = (TextView)findViewById(R.id.categoryTitle);
		mCategoryTitle.setTypeface(Utils.getFontLight());
		mCategoryField = (TextView)findViewById(R.id.categoryContent);
		mCategoryField.setTypeface(Utils.getFontLight());
		mSubcategoryTitle = (TextView)findViewById(R.id.subcategoryTitle);
		mSubcategoryTitle.setTypeface(Utils.getFontLight());
		mSubcategoryField = (TextView)findViewById(R.id.subcategoryContent);
		mSubcategoryField.setTypeface(Utils.getFontLight());
		mDeliveryTimeTitle = (TextView)findViewById(R.id.deliveryTitle);
		mDeliveryTimeTitle.setTypeface(Utils.getFontLight());
		mDeliveryTimeField = (TextView)findViewById(R.id.deliveryContent);
		mDeliveryTimeField.setTypeface(Utils.getFontLight());
		mPriceTitle = (TextView)findViewById(R.id.priceTitle);
		mPriceTitle.setTypeface(Utils.getFontLight());
		mPriceField = (TextView)findViewById(R.id.priceContent);
		mPriceField.setTypeface(Utils.getFontLight());
		
		mAttachmentTitle = (TextView)findViewById(R.id.attachmentTitle);
		mAttachmentLayout = (LinearLayout)findViewById(R.id.attachmentLayout);
		mSeparator1 = findViewById(R.id.separator1);
		mAttachmentSpace = findViewById(R.id.attachmentSpace);
	
		mVariablesLayout = (LinearLayout)findViewById(R.id.variablesLayout);
		
		// Each row gets a label from a string resource and is wrapped by Utils into an
		// UpdateFieldView that the presenter later fills.
		mDueDateView = Utils.buildTextProgressView((LinearLayout)findViewById(R.id.dueDateFieldLayout), 
				getString(R.string.incident_attr_due));
		
		mPriorityView = Utils.buildTextProgressView((LinearLayout)findViewById(R.id.priorityFieldLayout), 
				getString(R.string.incident_attr_priority));
		
		mSiteView = Utils.buildTextProgressView((LinearLayout)findViewById(R.id.siteFieldLayout), 
				getString(R.string.incident_attr_site));
		
		mDepartmentView = Utils.buildTextProgressView((LinearLayout)findViewById(R.id.departmentFieldLayout), 
				getString(R.string.incident_attr_department));
		
		// The same string resource is passed for both text arguments of the CC view.
		mCCView = Utils.buildCCProgressView((LinearLayout)findViewById(R.id.ccLayout),
				getString(R.string.incident_attr_cc), getString(R.string.incident_attr_cc));
		
		mUploadingLayout =(RelativeLayout)findViewById(R.id.uploadingLayout);
		
		// The upload views are looked up inside uploadLayout, which is nested in mUploadingLayout,
		// so ids such as fileName resolve only within that subtree.
		LinearLayout uploadLayout = (LinearLayout) mUploadingLayout.findViewById(R.id.uploadLayout);
		mUploadFileName = (TextView)uploadLayout.findViewById(R.id.fileName);
		mUploadFileSize = (TextView)uploadLayout.findViewById(R.id.fileSize);
		mUploadCancel = (ImageView)uploadLayout.findViewById(R.id.uploadCancelFile);
		mUploadCancel.setOnClickListener(this);
		
		// The presenter is created after every view field is assigned, so any getter it calls
		// during construction returns a bound view rather than null. It receives this activity
		// twice, along with the launching intent's extras, which Android returns as null when the
		// intent carries none.
		mPresenter = new CatalogItemPresenterImp(this, this, getIntent().getExtras());
		
	
		// The screen slides up on entry; close() pairs this with a slide_down exit.
		overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }
    
    @Override
    public void onClick(View v) {
    	
    	// Branches compare against the ids of the bound views, so the first branch whose view id
    	// matches wins. A view with no id, or with an id other than these four, falls through all
    	// branches and does nothing.
    	int id = v.getId();
    	
    	if (id == mCancelImg.getId()){ // cancel request item creation
    		cancel();
    		
    	} else if (id == mCreateButton.getId()){
    		mPresenter.createRequestItem();
    		
    	} else if (id == mAttachButton.getId()){
    		mPresenter.attachFile(v);
    		
    	} else if (id == mUploadCancel.getId()){ 
    		mPresenter.cancelUpload();
    	}
    	
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // When LocalStorage reports missing resources, the activity finishes right after resuming
        // instead of showing incomplete content.
        if(LocalStorage.getInstance().isMissingResources()){
			finish();
		}
    }
    
    @Override
    public void close(){
    	// overridePendingTransition is called after finish() so the exit uses no_change for the
    	// screen behind and slide_down for this one.
    	finish();
		overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
		
		// Cleanup is delegated to the presenter after the framework's own teardown.
		mPresenter.onDestroy();
	}
    
    @Override
	public void onBackPressed() {
		// The back key goes through close() instead of the default behaviour, so leaving by back
		// uses the same slide_down animation as the cancel button.
		close();
	}

    /**
     * Cancelling only closes the screen; the presenter is not called here.
     */
    private void cancel(){
		
		close();
	}

	/**
	 * These getters return the views bound in onCreate and make up the presenter's whole access to
	 * the layout. They return null if called before onCreate has assigned the fields.
	 */
	@Override
	public ImageView getRequesterImage() {
		return mRequesterImage;
	}

	@Override
	public TextView getRequesterName() {
		return mRequesterName;
	}

	@Override
	public TextView getRequestTitle() {
		return mRequestTitle;
	}

	@Override
	public TextView getRequestDescription() {
		return mRequestDescription;
	}

	@Override
	public UpdateCCView getCCView() {
		return mCCView;
	}

	@Override
	public TextView getCategoryTitle() {
		return mCategoryTitle;
	}

	@Override
	public TextView getCategoryField() {
		return mCategoryField;
	}

	@Override
	public TextView getSubCategoryTitle() {
		return mSubcategoryTitle;
	}

	@Override
	public TextView getSubCategoryField() {
		return mSubcategoryField;
	}

	@Override
	public LinearLayout getCategoryLayout() {
		return mCategoryLayout;
	}

	@Override
	public LinearLayout getSubcategoryLayout() {
		return mSubcategoryLayout;
	}

	@Override
	public LinearLayout getDeliveryTimeLayout() {
		return mDeliveryTimeLayout;
	}

	@Override
	public TextView getDeliveryTimeTitle() {
		return mDeliveryTimeTitle;
	}

	@Override
	public TextView getDeliveryTimeField() {
		return mDeliveryTimeField;
	}

	@Override
	public LinearLayout getPriceLayout() {
		return mPriceLayout;
	}

	@Override
	public TextView getPriceTitle() {
		return mPriceTitle;
	}

	@Override
	public TextView getPriceField() {
		return mPriceField;
	}

	@Override
	public ImageView getRequestImage() {
		return mRequestImage;
	}

	@Override
	public View getImageMargin() {
		return mImageMargin;
	}

	@Override
	public TextView getAttachmentsTitle() {
		return mAttachmentTitle;
	}

	@Override
	public LinearLayout getAttachmentLayout() {
		return mAttachmentLayout;
	}

	@Override
	public View getAttachmentSeparator() {
		return mSeparator1;
	}

	@Override
	public View getAttachmentSpace() {
		return mAttachmentSpace;
	}

	@Override
	public UpdateFieldView getDueDateView() {
		return mDueDateView;
	}

	@Override
	public LinearLayout getVariableLayout() {
		return mVariablesLayout;
	}

	@Override
	public UpdateFieldView getPriorityView() {
		return mPriorityView;
	}

	@Override
	public UpdateFieldView getSiteView() {
		return mSiteView;
	}

	@Override
	public UpdateFieldView getDepartmentView() {
		return mDepartmentView;
	}
	
	/**
	 * Every result is handed to the presenter unfiltered, whatever its request or result code, so
	 * the presenter must match results to the requests it started, for example the file picker
	 * opened by attachFile.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mPresenter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setViewState(boolean isLoading) {
	}

	/**
	 * The presenter uses the uploading layout together with the file name and size views below to
	 * show an upload in progress. mUploadCancel is not exposed; its tap reaches the presenter
	 * through cancelUpload() in onClick.
	 */
	@Override
	public RelativeLayout getUploadingLayout() {
		return mUploadingLayout;
	}

	@Override
	public TextView getUploadFileName() {
		return mUploadFileName;
	}

	@Override
	public TextView getUploadFileSize() {
		return mUploadFileSize;
	}

	@Override
	public TextView getRequesterInitials() {
		return mRequesterInitials;
	}

	@Override
	public ScrollView getScrollView() {
		return mScrollView;
	}

	/**
	 * Returns this instance, so the presenter can use Activity APIs such as starting other
	 * activities without holding a separate reference.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

   
}
