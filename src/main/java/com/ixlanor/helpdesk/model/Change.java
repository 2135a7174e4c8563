/*
 * Holds a change's number and name and writes both into a flat JSONObject. toString returns the
 * name for display.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Change extends JsonSerializable {
	private static final String TAG = Change.class.getSimpleName();
	private static final String NUMBER_TAG = "number";
	private static final String NAME_TAG = "name";
	
	private String number;
	private String name;
	
	public Change() {
		super(Change.class);
	}
	

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Serializes the passed object, which must be a Change or the cast throws. With org.json a
	 * null number or name removes that key. A logged JSONException leaves whatever keys were
	 * already added.
	 */
	@Override
	public JSONObject serializeToJson(JsonSerializable jsonSerializable)
			throws JSONException {
		JSONObject json = new JSONObject();
		if (jsonSerializable != null){
			Change change = (Change) jsonSerializable;
			try {
				json.put(NUMBER_TAG, change.getNumber());
				json.put(NAME_TAG, change.getName());
			} catch (JSONException e) {
				ErrorHandler.getInstance().log(TAG, e);
			}
		}
		return json;
	}
}
