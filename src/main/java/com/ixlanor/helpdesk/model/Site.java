/*
 * Site model that serves both as a JSON payload and as a row of the local SQLite table "site".
 * getColumns, getValues, getCreateTable and getTableName supply the pieces a caller needs to build
 * create and insert statements. getValues emits quoted literals in the same order as the column
 * list. Equality uses only the id, and toString yields the name.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.listener.SqliteTable;
import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Site extends JsonSerializable implements SqliteTable {

    private static final String TAG = Site.class.getSimpleName();

    private static final String ID_TAG = "id";
    private static final String LOCATION_TAG = "location";
    private static final String NAME_TAG = "name";
    private static final String DESC_TAG = "description";

    /**
     * The order here must match the order of the literals built in getValues, or values land in
     * the wrong columns.
     */
    private static final String TABLE_COLUMNS = "(id,name, location, description)";

    public static final String TABLE_NAME = "site";

    /**
     * IF NOT EXISTS makes the statement harmless to run on every start. With id as primary key, a
     * second row with the same id conflicts with the first.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id TEXT, name TEXT, location TEXT, "
            + "description TEXT, PRIMARY KEY (`id`));";

    public Site() {
        super(Site.class);
    }

    private String id;
    private String location;
    private String name;
    private String description;

    /**
     * Delegates to the no-argument constructor first so the base class is set up before the fields
     * are assigned.
     */
    public Site(String id, String name, String location, String description) {
        this();
        this.id = id;
        this.name = name;
        this.location = location;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return this.location;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The display text is the bare name, which is null when no name was set.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Keys whose values are null are dropped by put, so an unnamed site has no "name" key. Errors
     * are logged and the partial object is returned.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable genericObject)
            throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (genericObject != null) {
            final Site requester = (Site) genericObject;
            try {
                jsonObject.put(ID_TAG, requester.getId());
                jsonObject.put(LOCATION_TAG, requester.getLocation());
                jsonObject.put(NAME_TAG, requester.getName());
                jsonObject.put(DESC_TAG, requester.getDescription());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }

    /**
     * Compares ids only, and the id of this instance must be non-null.
     */
    @Override
    public boolean equals(Object earled) {
        if (earled != null && earled instanceof Site) {
            final Site requester = (Site) earled;
            return id.equals(requester.getId());
        }
        return false;
    }

    /**
     * Produces the literal list for an insert, such as 'x','y','z','w'. Each field passes through
     * escape, so quotes inside values do not end the literal early.
     */
    @Override
    public String getValues() {
        return new StringBuffer()
                .append("'" + escape(this.id) + "',")
                .append("'" + escape(this.name) + "',")
                .append("'" + escape(this.location) + "',")
                .append("'" + escape(this.description) + "'")
                .toString();
    }

    // doubles single quotes so the value stays inside its SQL literal
    private static String escape(String value) {
        // String.valueOf turns a null field into the text null, so a missing field is stored as
        // 'null' rather than SQL NULL. The text it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public String getColumns() {
        return Site.TABLE_COLUMNS;
    }

    @Override
    public String getCreateTable() {
        return Site.TABLE_CREATE;
    }

    @Override
    public String getTableName() {
        return Site.TABLE_NAME;
    }
}
