/*
 * Lists the subcategories of one root category using only the catalog already held in the
 * LocalStorage model, with no network request. The constructor builds the row list once with
 * prepareCatalogList and adds it to the adapter. mList keeps that list so isEmpty can answer from
 * it.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.CatalogItemListObject;
import com.ixlanor.helpdesk.model.CatalogItemWrapper;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ServiceCatalogSubcategoriesAdapter extends JsonBaseAdapter {

    private static final String TAG = ServiceCatalogSubcategoriesAdapter.class.getSimpleName();

    private final List<JsonSerializable> mList;

    public ServiceCatalogSubcategoriesAdapter(Context context, String category) {
        // The layout passed to super is not used for rows, because getView inflates its own
        // subcategory layout.
        super(context, android.R.layout.simple_list_item_1);

        mList = prepareCatalogList(category);
        addAllItem(mList);
    }

    private class ViewHolder {
        public TextView title;
        public TextView content;
        public RoundedImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_catalog_subcategories_element, null, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.catalogTitle);
            holder.title.setTypeface(Utils.getFontRegular());
            holder.content = (TextView) convertView.findViewById(R.id.catalogCount);
            holder.content.setTypeface(Utils.getFontRegular());
            convertView.setTag(holder);
        }

        CatalogItemListObject item = (CatalogItemListObject) getItem(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // The title and count are set only when the item has a category name.
        if (item.getCategoryName() != null) {
            holder.title.setText(item.getCategoryName());
            holder.content.setText(Integer.toString(item.getSubCategoriesCount()));
        }
        return convertView;
    }

    private List<JsonSerializable> prepareCatalogList(String category) {
        List<JsonSerializable> categories = new ArrayList<JsonSerializable>();
        // An unknown category gives a null root, so the adapter starts empty.
        CatalogItemWrapper root = LocalStorage.getInstance().getModel().getRootServiceCatalog(category);

        int count = 0;

        if (root != null) {
            for (CatalogItemWrapper item: root.getServiceCatalogList()) {
                // Each row pairs a child category's name with that child's own item count. For
                // example, a child named "Hardware" holding 5 items becomes the row "Hardware" /
                // "5".
                count = item.getItemCount();
                categories.add(new CatalogItemListObject(item.getCategoryName(), count));
            }
        }
        return categories;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is judged by the list built at construction, not by the adapter's current item
        // count.
        if (mList.size() == 0) {
            return true;
        }
        return false;
    }

}
