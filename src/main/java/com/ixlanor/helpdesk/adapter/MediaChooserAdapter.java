/*
 * Lists two fixed choices, camera and gallery, in a dialog item layout, adding each item's icon to
 * the left of its text.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.ChooserItem;

public class MediaChooserAdapter extends ArrayAdapter<ChooserItem> {
	
	/**
	 * getView uses the row position as an index into this array, so it must match the list given
	 * to super.
	 */
	static final ChooserItem[] items = new ChooserItem[] {
		new ChooserItem ("Camera", R.drawable.ic_action_camera),
    	new ChooserItem ("Gallery", R.drawable.ic_action_picture)
	};
	
	private Context mContext;

	public MediaChooserAdapter(Context contex) {
		 super(contex, android.R.layout.select_dialog_item, android.R.id.text1, items);
		 mContext = contex;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter fills text1 with the item's toString value; only the icon is added here.
        View view = super.getView(position, convertView, parent);
        
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The padding below converts 5 dp to pixels, adding 0.5 to round: density 2.0 gives 10.5,
        // cut to 10 px.
        textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

        // margin between icon and text (space)
        textView.setCompoundDrawablePadding(
                (int) (5.0f * mContext.getResources().getDisplayMetrics().density + 0.5f));

        return view;
    }	
}
