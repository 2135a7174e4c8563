/*
 * Builds a tree for browsing the catalog. Each node has a name, an optional root name, a list of
 * items and a map of child nodes keyed by category name and compared case-insensitively. A root
 * node starts with no items; the other nodes start with one. getItemCount on a root adds its
 * direct children's item counts to its own.
 */
package com.ixlanor.helpdesk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CatalogItemWrapper extends JsonSerializable{
    private TreeMap<String, CatalogItemWrapper> mCatalogItemsWrapperMap;
    private List<CatalogItem> catalogItems;
    private String categoryName;
    private String categoryRoot;
    boolean isRoot;

    public CatalogItemWrapper(CatalogItem catalogItem) {
        super(CatalogItemWrapper.class);
        // This constructor names the node after the item itself and leaves categoryRoot null and
        // isRoot false.
        mCatalogItemsWrapperMap  = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        categoryName = catalogItem.getName();
        addCatalogItem(catalogItem);
    }

    /**
     * Root node
     *
     * @param categoryRoot
     */
    public CatalogItemWrapper(String categoryRoot) {
        super(CatalogItemWrapper.class);
        isRoot = true;
        // Keys that differ only by case, such as "Hardware" and "hardware", reach the same entry,
        // and iteration runs in case-insensitive alphabetical order.
        mCatalogItemsWrapperMap  = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.categoryRoot = categoryRoot;
        categoryName = categoryRoot;
    }

    /**
     * General Node
     *
     * @param categoryRoot
     * @param categoryName
     * @param catalogItem
     */
    public CatalogItemWrapper(String categoryRoot,String categoryName, final CatalogItem catalogItem) {
        super(CatalogItemWrapper.class);
        isRoot = false;
        mCatalogItemsWrapperMap  = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.categoryRoot = categoryRoot;
        this.categoryName = categoryName;
        addCatalogItem(catalogItem);
    }

    public void addCatalogItem(final CatalogItem catalogItem) {
        if (null == catalogItems) {
            catalogItems = new ArrayList<>();
        }
        catalogItems.add(catalogItem);
    }

    public CatalogItemWrapper addCatalogItemWrapper(final CatalogItemWrapper catalogItem) {
        // A child whose name is already in the map replaces the earlier child. The argument is
        // returned so the caller can keep adding to it.
        mCatalogItemsWrapperMap.put(catalogItem.getCategoryName(), catalogItem);
        return catalogItem;
    }

    public int getItemCount() {
        int count = 0;
        // Only one level below the root is counted; grandchildren are not. Example: children
        // holding 2 and 3 items and no items of its own give 5. Each child must hold a list,
        // because a child made with the root constructor and never given items returns null here
        // and the loop throws.
        if (isRoot) {
            for (CatalogItemWrapper catalogItemWrapper : getServiceCatalogList()) {
                count += catalogItemWrapper.getCatalogItems().size();
            }
        }
        if (null != catalogItems) {
            count += catalogItems.size();
        }
        return count;
    }

    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String toString() {
        return categoryName;
    }

    public Map<String, CatalogItemWrapper> getCatalogItemsWrapperMap() {
        return mCatalogItemsWrapperMap;
    }

    public CatalogItemWrapper getCatalogItemsWrapper(final String title) {
        return  mCatalogItemsWrapperMap.get(title);
    }

    public List<CatalogItem> getCatalogItems() {
        if (catalogItems != null) {
            // The stored list is sorted in place on every read and returned as is, so callers get
            // the live list; a node with no items returns null.
            Collections.sort(catalogItems);
        }
        return catalogItems;
    }

    public String getCategoryRoot() {
        return categoryRoot;
    }

    public List<CatalogItemWrapper> getServiceCatalogList() {
        // Copies the child nodes into a new list in the map's case-insensitive key order, so
        // changing the list does not change the map.
        List<CatalogItemWrapper> preListItems = new ArrayList<CatalogItemWrapper>();
        for (Map.Entry<String, CatalogItemWrapper> catalogItemWrapper : mCatalogItemsWrapperMap.entrySet()) {
            preListItems.add(catalogItemWrapper.getValue());
        }
        return preListItems;
    }
}
