/*
 * Describes a department by id, name and description, and provides it both as JSON and as a row of
 * the department SQLite table. getColumns, getValues and getCreateTable produce matching pieces:
 * the values string lists id, name and description in the same order as TABLE_COLUMNS. Two
 * departments are equal when their ids match.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.listener.SqliteTable;
import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Department extends JsonSerializable implements SqliteTable {

	private static final String TAG = Department.class.getSimpleName();
	private static final String NAME_TAG = "name";
	private static final String DESC_TAG = "description";
	private static final String ID_TAG = "id";
	private String id;
	private String name;
	private String description;
	
	public static final String TABLE_NAME = "department";
	private static final String TABLE_COLUMNS = "(id,name, description)";
	 /**
	  * id is the primary key, so a second row with the same id conflicts with the first.
	  */
	 private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
		      + TABLE_NAME + " (id TEXT, name TEXT, description TEXT, PRIMARY KEY (`id`));";
	
	public Department() {
		super(Department.class);
	}

	public Department(String id, String name, String description) {
		this();
		this.id = id;
		this.name = name;
		this.description = description;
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

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public JSONObject serializeToJson(JsonSerializable serializedObject)
			throws JSONException {
		// A null argument gives an empty object, and a null field drops its key because org.json
		// removes keys set to null.
		JSONObject jsonObject = new JSONObject();
		if (serializedObject != null) {
			try {
				Department instance = (Department) serializedObject;
				jsonObject.put(ID_TAG, instance.getId());
				jsonObject.put(NAME_TAG, instance.getName());
				jsonObject.put(DESC_TAG, instance.getDescription());
			} catch (JSONException e) {
				// A failed put leaves the earlier keys in place, and the partial object is still
				// returned.
				ErrorHandler.getInstance().log(TAG, e);
			}
		}
		return jsonObject;
	}

	@Override
	public boolean equals(Object o) {
		// Only ids are compared, so two departments with the same id but different names count as
		// equal; this.id must be set before equals is called.
		boolean isEqual = false;
		if (o != null && o instanceof Department) {
			Department dep = (Department) o;
			isEqual = this.id.equals(dep.getId());
		}
		return isEqual;
	}

	@Override
	public String getValues() {
		// single quotes are doubled so the values stay valid SQL string literals
		StringBuffer tableValues = new StringBuffer().append(
				"'" + String.valueOf(this.id).replace("'", "''") + "',")
				.append("'" + String.valueOf(this.name).replace("'", "''") + "',")
				.append("'" + String.valueOf(this.description).replace("'", "''") + "'");

		// A null field becomes the text null through String.valueOf; for example, id 7, name
		// O'Neil and a null description give '7','O''Neil','null'.
		return tableValues.toString();
	}

	@Override
	public String getColumns() {
		return TABLE_COLUMNS;
	}

	@Override
	public String getCreateTable() {
		return TABLE_CREATE;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
}
