/*
 * Represents an orderable catalog item: id, name, description, category, subcategory, site,
 * department, price, currency, due days, image link, price-visibility flag and variables. The
 * six-argument constructor sets only id, name, description, category, subcategory and show_price;
 * the rest stay null unless filled elsewhere. serializeToJson writes that same subset. compareTo
 * orders items by name ignoring case, which CatalogItemWrapper.getCatalogItems uses when it sorts.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogItem extends JsonSerializable implements Comparable<CatalogItem> {
    public static final String CATALOG_ID_TAG = "request";
    private static final String TAG = CatalogItem.class.getSimpleName();
    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String DESC_TAG = "description";
    private static final String CATEGORY_TAG = "category";
    private static final String SUBCATEGORY_TAG = "subcategory";
    private static final String SHOW_PRICE_TAG = "show_price";
    public CatalogItem() {
        super(CatalogItem.class);
    }

    private String id;
    private String name;
    private String description;
    private Category category;
    private Category subcategory;
    private Site site;
    private Department department;
    private String price;
    private String currency;
    private String due_days;
    private String image_href;
    private String show_price;
    private Variable[] variables;

    public CatalogItem(
            final String id,
            final String name,
            final String description,
            final Category category,
            final Category subcategory,
            final String show_price) {

        this();
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.subcategory = subcategory;
        this.show_price = show_price;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * getSubCategory and getSubcategory return the same field.
     */
    public Category getSubCategory() {
        return subcategory;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getDue_days() {
        return due_days;
    }

    public String getImage_href() {
        return image_href;
    }

    public Category getSubcategory() {
        return subcategory;
    }

    public Site getSite() {
        return site;
    }

    public Department getDepartment() {
        return department;
    }

    public String getShow_price() {
        return show_price;
    }

    public String getCurrency() {
        return currency;
    }

    public Variable[] getVariables() {
        return variables;
    }

    @Override
    public JSONObject serializeToJson(final JsonSerializable object) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (null != object) {
            final CatalogItem catalogItem = (CatalogItem) object;
            try {
                jsonObject.put(ID_TAG, catalogItem.getId());
                jsonObject.put(NAME_TAG, catalogItem.getName());
                jsonObject.put(DESC_TAG, catalogItem.getDescription());
                // category must be non-null, because it is dereferenced without a check. A null
                // category throws NullPointerException, which the JSONException catch does not
                // handle. Subcategory, by contrast, is optional.
                final Category category = catalogItem.getCategory();
                jsonObject.put(CATEGORY_TAG, category.serializeToJson(category));
                final Category subcategory = catalogItem.getSubCategory();
                if (subcategory != null) {
                    jsonObject.put(SUBCATEGORY_TAG, subcategory.serializeToJson(subcategory));
                }
                // Price, currency, due days, image, site, department and variables are never
                // written, so they do not survive a round trip through this method.
                jsonObject.put(SHOW_PRICE_TAG, catalogItem.getShow_price());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }

        return jsonObject;
    }

    @Override
    public int compareTo(CatalogItem item) {
        // Both names must be non-null, since compareToIgnoreCase throws on a null argument.
        // Example: "Printer" against "laptop" compares 'p' with 'l' and gives a positive value, so
        // the laptop sorts first.
        return name.compareToIgnoreCase(item.getName());
    }
}
