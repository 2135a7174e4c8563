/*
 * Models one node of a category tree: a string id, a display name and child categories. A node and
 * its whole subtree can be written into a JSONObject. Equality uses the id alone, and toString
 * returns the name for display.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends JsonSerializable {
	private static final String TAG = Category.class.getSimpleName();
	private static final String ID_TAG = "id";
	private static final String NAME_TAG = "name";
	private static final String CHILDREN_TAG = "children";

	private String id;
	private String name;
	private Category[] children;
	/**
	 * Only read through getParentId. Nothing in this class assigns it, and serializeToJson leaves
	 * it out.
	 */
	private int parent_id;

	public Category() {
		super(Category.class);
	}

	public Category(String id, String name) {
		this();
		this.id = id;
		this.name = name;
	}


	public String getId() {
		return id;
	}


	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public Category[] getChildren() {
		return children;
	}

	public int getParentId() {
		return parent_id;
	}

	/**
	 * Serializes the argument rather than this. Each child recurses through its own
	 * serializeToJson, so nesting follows the tree: {"id","name","children":[{"id","name"}]}. Null
	 * children omits the key, while an empty array gives "children":[]. A JSONException is logged
	 * and the partly filled object is still returned.
	 */
	@Override
	public JSONObject serializeToJson(JsonSerializable jsonSerializable) throws JSONException {
		JSONObject json = new JSONObject();
		if (jsonSerializable != null){
			Category category = (Category) jsonSerializable;
			try {
				json.put(ID_TAG, category.getId());
				json.put(NAME_TAG, category.getName());
				if (category.getChildren() != null){
					JSONArray array = new JSONArray();
					for (Category child: category.getChildren()){
						array.put(child.serializeToJson(child));
					}
					json.put(CHILDREN_TAG, array);
				}
			} catch (JSONException e) {
				ErrorHandler.getInstance().log(TAG, e);
			}
		}
		return json;
	}

	@Override
	public boolean equals(Object otherI) {

		boolean res = false;
		if (otherI != null && otherI instanceof Category ) {
			Category other = (Category) otherI;
			// Compares ids only, so this category's id must be non-null when equals is called.
			// Names and children play no part.
			res = id.equals(other.getId());
		}
		return res;
	}	
}
