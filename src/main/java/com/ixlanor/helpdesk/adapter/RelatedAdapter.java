/*
 * Lists an incident's related incidents, problems, changes and assets in one list, each row
 * showing the item's toString text. A group label above a row names the item's type. It appears
 * only where a run of that type begins, so the list is expected to keep items of one type
 * together. Rows are recycled through a view holder kept in the view's tag.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.Asset;
import com.ixlanor.helpdesk.model.Change;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Problem;

import java.util.List;

public class RelatedAdapter extends JsonBaseAdapter {

	private static final String TAG = "RelatedAdapter";
	
	public RelatedAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * Passes the initial item list to the superclass constructor.
	 */
	public RelatedAdapter(Context context, int resource,
			List<JsonSerializable> objects) {
		super(context, resource, objects);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated with no parent; the holder is stored as the view's tag so a recycled view
			// skips the lookups.
			convertView = inflater.inflate(R.layout.title_element, null, false);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.elementTitle);
			holder.group = (TextView)convertView.findViewById(R.id.elementGroup);
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		JsonSerializable item = getItem(position);

		// The group header is shown only for the first item of each type, the one whose previous
		// item has another type, however often it is bound
		if(item instanceof Incident)
		{
			// Compares with the previous row's item, e.g. incidents at positions 0 and 1 label
			// only row 0, while a change at position 2 after them gets its own label.
			if(position > 0 && getItem(position - 1) instanceof Incident)
			{
				holder.group.setVisibility(View.GONE);
			}
			else
			{
				holder.group.setText(mContext.getString(R.string.incident_related_incidents));
				holder.group.setVisibility(View.VISIBLE);
			}
		}
		
		if(item instanceof Problem)
		{
			// An incident has at most one problem, so its row always shows the label.
			holder.group.setText(mContext.getString(R.string.incident_related_problems));
			holder.group.setVisibility(View.VISIBLE);
		}
		
		if(item instanceof Change)
		{
			if(position > 0 && getItem(position - 1) instanceof Change)
			{
				holder.group.setVisibility(View.GONE);
			}
			else
			{
				holder.group.setText(mContext.getString(R.string.incident_related_changes));
				holder.group.setVisibility(View.VISIBLE);
			}

		}
		
		if(item instanceof Asset)
		{
			if(position > 0 && getItem(position - 1) instanceof Asset)
			{
				holder.group.setVisibility(View.GONE);
			}
			else
			{
				holder.group.setText(mContext.getString(R.string.incident_related_assets));
				holder.group.setVisibility(View.VISIBLE);
			}
		}
		
		// The title is the item's toString, so each model class decides what its row displays.
		holder.title.setText(item.toString());
		
		return convertView;
	}
	
	public class ViewHolder
	{
		public TextView group;
		public TextView title;
	}

}
