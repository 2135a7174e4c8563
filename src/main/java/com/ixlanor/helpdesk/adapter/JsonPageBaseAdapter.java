/*
 * Base for paged lists of JsonSerializable items that load the next page while the user scrolls.
 * Before building each row, getView checks whether the last visible row is three from the end.
 * Unless the list has ended, failed or is loading, it then calls loadMoreData with the next page.
 * Subclasses build rows in getExtendView and do the loading, setting mLoading, mIsEnd and mIsError
 * as requests start, end and fail. Items live in mList, which the add and remove methods change.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.view.api.BaseListView;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonPageBaseAdapter extends ArrayAdapter<JsonSerializable> {

	//=========================================================================
	// Class members
	//=========================================================================

	protected static final int VisibleThreshold = 3;

	//=========================================================================
	// Instance members
	//=========================================================================

	protected int mCurrentPage = 0;

	/**
	 * Set while a page request is pending, so scrolling does not queue a second one.
	 */
	protected boolean mLoading = false;

	/**
	 * Set once a page comes back short, stopping further page requests.
	 */
	protected boolean mIsEnd = false;

	/**
	 * Set on a failed request, stopping paging until a subclass clears it.
	 */
	protected boolean mIsError = false;

	protected BaseListView mView;

	protected Context mContext;

	protected MessageDialog mMessageDialog;

	protected View mFooterView;

	private List<JsonSerializable> mList;

	//=========================================================================
	// Constructor
	//=========================================================================

	public JsonPageBaseAdapter(Context context, int textViewResourceId, BaseListView view, boolean autoLoad) {
		super(context, textViewResourceId);

		mContext = context;
		mList = new ArrayList<JsonSerializable>();		

		mView = view;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterView = inflater.inflate(R.layout.list_footer, null, false);

		// With autoLoad the pre-increment asks for page 1 at once, since mCurrentPage starts at 0.
		if (autoLoad) {
			loadMoreData(++mCurrentPage, false);			
		}
	}

	/**
	 * This constructor sets no list view or footer, so mView and mFooterView stay null.
	 */
	public JsonPageBaseAdapter(Context context, int textViewResourceId, List<JsonSerializable> objects) {
		
		super(context, textViewResourceId, objects);

		mContext = context;
		mList = objects;
	}

	//=========================================================================
	// Event handles
	//=========================================================================

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The equality fires only when the last visible position is exactly three below the count
		// of the list's adapter, which includes any attached footer. Example: with 10 items and no
		// footer, the next page is requested when position 7 is the last visible one.
		if (!mIsError &&!mIsEnd && !mLoading && (mView.getListView().getLastVisiblePosition() == mView.getListView().getAdapter().getCount() - VisibleThreshold)) {
			loadMoreData(++mCurrentPage, false);
		}

		return getExtendView(position, convertView, parent);
	}

	//=========================================================================
	// List
	//=========================================================================

	@Override
	public int getCount() {
		
		return mList.size();
	}

	@Override
	public JsonSerializable getItem(int position) {
		// Returns null instead of throwing when the list is empty.
		if(mList != null && mList.size() > 0){
			return mList.get(position);
		}
		return null;
	}

	public void addAllItem(List<JsonSerializable> buff) {

		mList.addAll(buff);
		notifyDataSetChanged();
	}

	/**
	 * This does not call notifyDataSetChanged; the change shows at the next notify, such as the
	 * one in addAllItem.
	 */
	public void removeAllItem() {

		mList.clear();
	}

	public void addItem(JsonSerializable buff) {

		mList.add(buff);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so changes made through it are not followed by notifyDataSetChanged.
	 */
	public List<JsonSerializable> getList() {

		return mList;
	}

	public View getFooterView() {

		return mFooterView;
	}

	//=========================================================================
	// View
	//=========================================================================

	protected abstract View getExtendView(int position, View convertView, ViewGroup parent);

	//=========================================================================
	// Business logic
	//=========================================================================

	public abstract void reload();

	protected abstract void loadMoreData(int currentItem, boolean reload);

	//=========================================================================
	// Utility classes
	//=========================================================================

	public abstract void activeFilter(String filter);

	public abstract void activeReport(IncidentReport report);

	public abstract void activeSearch(String query);

	public abstract void onSearchClose();	
}
