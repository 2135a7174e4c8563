/*
 * Ticket state model stored in the local SQLite table "state". getColumns, getValues,
 * getCreateTable and getTableName give callers the statement pieces in one fixed column order.
 * toState reads a row back by position in that same order. printTable logs every remaining row of
 * a cursor, and toString shows the value.
 */
package com.ixlanor.helpdesk.model;

import android.database.Cursor;

import com.ixlanor.helpdesk.listener.SqliteTable;
import com.ixlanor.helpdesk.manager.ErrorHandler;

public class State extends JsonSerializable implements SqliteTable {

    /**
     * This order is shared by getValues, toState and printTable. Changing one without the others
     * shifts data between columns.
     */
    private static final String TABLE_COLUMNS = "(id,itsm_type, original_key, value, archived, color_set)";

    public static final String TABLE_NAME = "state";

    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id TEXT, itsm_type TEXT, original_key TEXT, value TEXT, " +
                                            "archived TEXT, color_set TEXT, PRIMARY KEY (`id`));";

    public State() {
        super(State.class);
    }

    private String id;
    private String itsm_type;
    private String original_key;
    private String value;
    private String archived;
    private String color_set;

    /**
     * Only the value is set, so such a State has a null id and its other fields print as 'null' in
     * getValues.
     */
    public State(String state) {
        this();
        this.value = state;
    }

    public String getId() {
        return id;
    }

    public String getItsm_type() {
        return itsm_type;
    }

    public String getOriginal_key() {
        return original_key;
    }

    public String getValue() {
        return value;
    }

    public String getArchived() {
        return archived;
    }

    public String getColorSet() {
        return color_set;
    }


    /**
     * The display text is value, which may be null.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Quoted and escaped literals in column order, ready to follow VALUES in an insert statement.
     */
    @Override
    public String getValues() {
        return new StringBuffer()
                .append("'" + escape(this.id) + "',")
                .append("'" + escape(this.itsm_type) + "',")
                .append("'" + escape(this.original_key) + "',")
                .append("'" + escape(this.value) + "',")
                .append("'" + escape(this.archived) + "',")
                .append("'" + escape(this.color_set) + "'")
                .toString();
    }

    // doubles single quotes so the value stays inside its SQL literal
    private static String escape(String value) {
        // A null becomes the text null, and each single quote is doubled.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public String getColumns() {
        return State.TABLE_COLUMNS;
    }

    @Override
    public String getCreateTable() {
        return State.TABLE_CREATE;
    }

    @Override
    public String getTableName() {
        return State.TABLE_NAME;
    }

    /**
     * The cursor must already sit on a row and select the six columns in table order, for example
     * with SELECT *. Indexes 0 to 5 map to id through color_set.
     */
    public void toState(Cursor cursor) {
        this.id = cursor.getString(0);
        this.itsm_type = cursor.getString(1);
        this.original_key = cursor.getString(2);
        this.value = cursor.getString(3);
        this.archived = cursor.getString(4);
        this.color_set = cursor.getString(5);
    }

    /**
     * Advances with moveToNext from the cursor's current position, so rows already passed are
     * skipped and the cursor ends past its last row. The whole dump is logged as one message.
     */
    public void printTable(Cursor c) {

        StringBuffer buff = new StringBuffer();

        while (c.moveToNext()) {
            buff.append("\n" + "id: " + c.getString(0) + "\n");
            buff.append( "itsm_type: " + c.getString(1) + "\n");
            buff.append( "original_key: " + c.getString(2) + "\n");
            buff.append( "value: " + c.getString(3) + "\n");
            buff.append( "archived: " + c.getString(4) + "\n");
            buff.append( "color_set: " + c.getString(5) + "\n");
        }
        ErrorHandler.getInstance().printLog("State", buff.toString());
    }
}
