/*
 * Describes a service catalog request item: name, description, category and subcategory, price
 * display data, due days, an image link and its variables. It has only getters. Price, show_price
 * and due_days are kept as strings, so callers must parse them before doing arithmetic.
 */
package com.ixlanor.helpdesk.model;

public class RequestItem extends JsonSerializable {
    private String id;
    private String name;
    private String description;
    private Category category;
    private Category subcategory;
    private String show_price;
    private String price;
    private String due_days;
    private String image_href;
    private Variable[] variables;

    public static final String REQUEST_TAG = "request";

    public RequestItem() {
        super(RequestItem.class);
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

    public Category getSubcategory() {
        return subcategory;
    }

    public String getShow_price() {
        return show_price;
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

    public Variable[] getVariables() {
        return variables;
    }
}
