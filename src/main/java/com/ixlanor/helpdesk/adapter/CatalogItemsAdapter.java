/*
 * Lists the catalog items of one service catalog, or of one group inside it. Each row shows a
 * name, a price with currency, a delivery time and an optional image. The constructor reads the
 * catalog from LocalStorage once through prepareCatalogList, wraps each CatalogItem in a
 * CatalogItemListObject, and hands the list to the base adapter. getView later unwraps those
 * objects to fill the rows. Images load asynchronously with Picasso, and the ListView passed in is
 * redrawn each time an image arrives.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.CatalogItem;
import com.ixlanor.helpdesk.model.CatalogItemListObject;
import com.ixlanor.helpdesk.model.CatalogItemWrapper;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CatalogItemsAdapter extends JsonBaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "CatalogItemsAdapter";
	/**
	 * A snapshot taken at construction; isEmpty checks this list, not the adapter's current
	 * contents.
	 */
	private final List<JsonSerializable> mList;
	/**
	 * Kept so the image-load callback can force the visible rows to redraw.
	 */
	private ListView listView;

	public CatalogItemsAdapter(Context context, String rootId, String subId, ListView listView) {

		// The layout id passed to the base class is not used for rows, because getView inflates
		// catalog_item_element itself.
		super(context, android.R.layout.simple_list_item_1);

		this.mList = prepareCatalogList(rootId, subId);
		addAllItem(mList);

		this.listView = listView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Views are looked up and fonts applied only for new rows. Recycled rows reuse the
		// ViewHolder stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.catalog_item_element, null,
					false);

			final ViewHolder viewHolder = new ViewHolder();

			viewHolder.catalogItemTitle = (TextView) rowView
					.findViewById(R.id.catalogItemTitle);
			viewHolder.catalogItemTitle.setTypeface(Utils.getFontRegular());
			viewHolder.price = (TextView) rowView.findViewById(R.id.price);
			viewHolder.price.setTypeface(Utils.getFontRegular());
			viewHolder.dot = (TextView) rowView.findViewById(R.id.dotIds1);
			
			viewHolder.deliveryTime = (TextView) rowView
					.findViewById(R.id.deliveryTime);
			viewHolder.deliveryTime.setTypeface(Utils.getFontRegular());
			viewHolder.catalogItemImage = (ImageView) rowView
					.findViewById(R.id.catalogItemImage);
			rowView.setTag(viewHolder);
		}

		final CatalogItem catalogItem = ((CatalogItemListObject) getItem(position))
				.getCatalogItem();
		if (catalogItem != null) {
			final ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.catalogItemTitle.setText(catalogItem.getName());
			// The dot separates price from delivery time, so it shows only when both are present.
			// For example, a price of 10 with null due days hides it.
			if(catalogItem.getPrice() == null || catalogItem.getDue_days() == null)
			{
				holder.dot.setVisibility(View.GONE);
			}
			else
			{
				holder.dot.setVisibility(View.VISIBLE);
			}
			
			if (catalogItem.getPrice() != null) {
				holder.price.setText(catalogItem.getPrice() + " "
						+ catalogItem.getCurrency());
			} else {
				// Cleared explicitly because a recycled row may still show the previous item's
				// price.
				holder.price.setText("");
			}
			if (catalogItem.getDue_days() != null) {
				holder.deliveryTime.setText(catalogItem.getDue_days());
			} else {
				holder.deliveryTime.setText("");
			}
			if (catalogItem.getImage_href() != null) {
				holder.catalogItemImage.setVisibility(View.VISIBLE);
				Picasso.with(mContext).load(catalogItem.getImage_href()).into(holder.catalogItemImage,new Callback() {
					
					@Override
					public void onSuccess() {
						// Runs after Picasso has placed the bitmap, and makes the adapter and
						// every visible row redraw.
						notifyDataSetChanged();
						listView.invalidateViews();
						
					}
					
					@Override
					public void onError() {
						
						
					}
				});
			} else {
				// Hidden rather than cleared, so a recycled row does not show an old item's image.
				holder.catalogItemImage.setVisibility(View.GONE);
			}
		}

		return rowView;
	}

	/**
	 * Returns an empty list when the root catalog is not found. With a null group id it takes the
	 * root's own items; otherwise it descends into the named group and takes that group's items.
	 */
	private List<JsonSerializable> prepareCatalogList(String serviceCatalogID,String serviceCatalogGroupId) {
		final List<JsonSerializable> itemsList = new ArrayList<JsonSerializable>();

		LocalStorage localStorage = LocalStorage.getInstance();
		CatalogItemWrapper wrapper = localStorage.getModel().getRootServiceCatalog(serviceCatalogID);
		
		if(serviceCatalogGroupId==null){
			if (wrapper != null && wrapper.getCatalogItems() != null) {
				for (CatalogItem _catalogItem : wrapper.getCatalogItems()) {
					CatalogItemListObject catalogItemListObject = new CatalogItemListObject(
							_catalogItem);
					itemsList.add(catalogItemListObject);

				}
			}
			
		}else{

			if (wrapper != null) {
				// The same variable now points at the group, so the loop below reads the group's
				// items, not the root's.
				wrapper = wrapper.getCatalogItemsWrapper(serviceCatalogGroupId);
				for (CatalogItem _catalogItem : wrapper.getCatalogItems()) {
					CatalogItemListObject catalogItemListObject = new CatalogItemListObject(
							_catalogItem);
					itemsList.add(catalogItemListObject);

				}
			}
		}

		return itemsList;
	}
	
	private class ViewHolder {
		public TextView catalogItemTitle;
		public TextView price;
		public TextView dot;
		public TextView deliveryTime;
		public ImageView catalogItemImage;
	}
	
	@Override
	public boolean isEmpty(){
		return mList.size() == 0;
	}

}
