/*
 * One row of a catalog list: a category header (name plus subcategory count), a single item, or
 * both, depending on which of the three constructors is used. Fields a constructor leaves out stay
 * null or 0, and no setters exist to fill them later.
 */
package com.ixlanor.helpdesk.model;

public class CatalogItemListObject extends JsonSerializable {
    private String categoryName;
    private int subCategoriesCount;
    private CatalogItem catalogItem;
    public CatalogItemListObject(String categoryName, int subCategoriesCount, CatalogItem catalogItem) {
        super(CatalogItemListObject.class);
        this.categoryName = categoryName;
        this.catalogItem = catalogItem;
        this.subCategoriesCount = subCategoriesCount;
    }

    public CatalogItemListObject(CatalogItem catalogItem) {
        super(CatalogItemListObject.class);
        this.catalogItem = catalogItem;
    }
    public CatalogItemListObject(String categoryName, int subCategoriesCount) {
        super(CatalogItemListObject.class);
        this.categoryName = categoryName;
        this.subCategoriesCount = subCategoriesCount;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getSubCategoriesCount() {
        return subCategoriesCount;
    }

    public CatalogItem getCatalogItem() {
        return catalogItem;
    }
}
