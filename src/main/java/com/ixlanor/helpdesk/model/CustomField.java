/*
 * Holds one custom field's id, name, integer type, sorted flag and string value, with getters only
 * and no assignments in this class.
 */
package com.ixlanor.helpdesk.model;

public class CustomField extends JsonSerializable {
	private static final String TAG = CustomField.class.getSimpleName();
	
	private String id;
	private String name;   
	/**
	 * The raw number; Constants.CustomFieldType.getCustomFieldType(int) maps 1 through 7 onto enum
	 * constants.
	 */
	private int field_type;
	private boolean sorted;
	private String value;

	public CustomField() {
		super(CustomField.class);
	}


	/**
	 * 
	 * @return id
	 */
	public String getId() {
		return id;
	}


	/**
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return field_type
	 */
	public int getType() {
		return field_type;
	}

	public boolean isSorted() {
		return sorted;
	}

	
	public String getValue(){
		return value;
	}
}
