/*
 * Shows a list of strings as rows with a check box and keeps, per list position, whether that row
 * is checked. The map is seeded from the constructor's index list through setValues and updated by
 * each check box's change listener. getSelectedItems reads it back, and after every change the
 * callback gets the number of checked rows. Tapping a row title only flips the check box, so both
 * paths store state through the same listener.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.view.api.MultiChoiceCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MultiChoiceAdapter extends ArrayAdapter<String> {

	protected static final String TAG = "MultiChoiceAdapter";
	private ArrayList<Integer> mListSelectedIndex = new ArrayList<Integer>();
	/**
	 * Keys are list positions; unchecking stores false rather than removing the key, so counting
	 * and reading back must test the value.
	 */
	private Map<Integer, Boolean> mMapSelectedIndex = new Hashtable<Integer, Boolean>();
	private MultiChoiceCallback mCallback;
	
	public MultiChoiceAdapter(Context context, int resource, List<String> objects , ArrayList<Integer> selectedIndex, MultiChoiceCallback callback) {
		super(context, resource, objects);
		this.mCallback = callback;
		setValues(selectedIndex);
	}

	/**
	 * Counts only true values, e.g. {0=true, 2=false, 5=true} gives 2.
	 */
	private int getSelectedCount()
	{
		int count = 0;
		for(Boolean value : mMapSelectedIndex.values())
		{
			if(value)
			{
				count++;
			}
		}
		
		return count;
	}
	
	public ArrayList<Integer> getSelectedItems()
	{
		// The same list object is cleared and refilled on each call, so a list returned earlier
		// changes with the next call; its order follows the map's iteration.
		mListSelectedIndex.clear();
		for (Map.Entry<Integer, Boolean> entry : mMapSelectedIndex.entrySet()) 
		{
			Integer key = entry.getKey();
			Boolean value = entry.getValue();
			if(value)
			{
				mListSelectedIndex.add(key);
			}
			
		}
		
		return mListSelectedIndex;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Integer integer = position;
		
		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.dialog_multi_choice, null, false);
			ViewHolder holder = new ViewHolder();
			holder.check = (CheckBox)convertView.findViewById(R.id.check);
			holder.item = (TextView)convertView.findViewById(R.id.itemTitle);
			convertView.setTag(holder);
		}
		
		String item = getItem(position);

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.item.setText(item);
		holder.item.setTag(integer);
		holder.check.setTag(integer);
		
		Boolean checked = mMapSelectedIndex.get(position);
		
		if(checked == null)
		{
			checked = false;
		}
		
		// A recycled check box still has the listener from its last binding, and setChecked fires
		// it when the state changes. Because the tags already hold this position, that listener
		// stores this row's own state (false for an unset row) and reports the count.
		holder.check.setChecked(checked);
		
		// Tapping the title toggles the check box
		holder.item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Integer tag = (Integer)v.getTag();
				
				// An absent key means unchecked, so the first tap selects.
				Boolean selected = mMapSelectedIndex.get(tag); 
				
				if(selected == null)
				{
					selected = true;
				}
				else
				{
					selected = !selected;
				}
				
				// Changing the check box fires its change listener, which stores the new value and
				// reports the count; the click itself writes nothing.
				holder.check.setChecked(selected);
			
			}
		});
		
		holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton check, boolean isCheck) {

				Integer tag = (Integer)check.getTag();
				mMapSelectedIndex.put(tag, isCheck);
				mCallback.setSelectedCount(getSelectedCount());
			}
		});
		
		return convertView;
	}

	private void updateSelected(Integer tag)
	{
		if(mListSelectedIndex.contains(tag))
		{
			mListSelectedIndex.remove(tag);
		}
		else
		{
			mListSelectedIndex.add(tag);
		}
	}
	
	public void setValues(ArrayList<Integer> selectedIndex)
	{
		// Null is ignored; indexes are only added as true and existing entries are never cleared,
		// so repeated calls merge.
		if(selectedIndex != null)
		{
			for(Integer index : selectedIndex) 
			{
			    mMapSelectedIndex.put(index, true);
			}	
		}
	}
	
	private class ViewHolder
	{
		public CheckBox check;
		public TextView item;
	}
	
}
