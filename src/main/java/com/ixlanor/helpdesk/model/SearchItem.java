/*
 * Read-only search result holding an id, a type, an update timestamp and a name, exposed only
 * through getters with no setters or serialization override.
 */
package com.ixlanor.helpdesk.model;

public class SearchItem extends JsonSerializable {

    private static final String TAG = SearchItem.class.getSimpleName();

    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";

    public SearchItem() {
        super(SearchItem.class);
    }

    private String id;
    private String type;
    private String updated_at;
    private String name;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getName() {
        return name;
    }
}
