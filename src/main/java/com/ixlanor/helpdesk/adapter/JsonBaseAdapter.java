/*
 * An ArrayAdapter of JsonSerializable items whose count and items come from its own mList, not
 * from ArrayAdapter's storage. The first constructor starts mList empty and the second uses the
 * given list; addItem and addAllItem append to mList and notify the list view.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixlanor.helpdesk.model.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

public class JsonBaseAdapter extends ArrayAdapter<JsonSerializable> {

	//=========================================================================
	// Instance members
	//=========================================================================

	protected Context mContext;

	private List<JsonSerializable> mList;

	//=========================================================================
	// Constructor
	//=========================================================================

	public JsonBaseAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		mContext = context;
		mList = new ArrayList<JsonSerializable>();		
	}

	public JsonBaseAdapter(Context context, int textViewResourceId, List<JsonSerializable> objects) {
		super(context, textViewResourceId, objects);

		mContext = context;
		mList = objects;
	}

	//=========================================================================
	// List
	//=========================================================================

	@Override
	public int getCount() {
		
		// mList can be null only through the second constructor; then the adapter reports no rows.
		if (mList == null) {
			return 0;
		}
		return mList.size();
	}

	@Override
	public JsonSerializable getItem(int position) {
		
		// There is no bounds check, so a position outside mList throws IndexOutOfBoundsException.
		return mList.get(position);
	}

	public void addAllItem(List<JsonSerializable> buff) {
		
		mList.addAll(buff);
		notifyDataSetChanged();
	}

	public void addItem(JsonSerializable buff) {
		
		mList.add(buff);
		notifyDataSetChanged();
	}
}
